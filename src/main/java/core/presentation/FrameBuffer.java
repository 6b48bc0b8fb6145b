/*
 * Creates and destroys a Vulkan framebuffer that binds image views to the attachment slots of a
 * render pass, for a given size and layer count. The view handles are copied into stack memory,
 * and the create call writes the new handle, which this object keeps. Cleanup destroys that handle
 * through the same device, which must still be alive then.
 */
package core.presentation;

import core.Device;
import core.resources.ImageView;
import core.utils.VulkanUtils;

import java.nio.LongBuffer;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkFramebufferCreateInfo;
import org.tinylog.Logger;

public class FrameBuffer {

    private final Device device;
    private final long vkFrameBuffer;

    public FrameBuffer(
            Device device,
            RenderPass renderPass,
            ImageView imageView,
            int width,
            int height,
            int layers
    ) {
        // Convenience form for a render pass with a single attachment; the view is wrapped in a
        // one-element array.
        this(device, renderPass, new ImageView[]{imageView}, width, height, layers);
    }

    public FrameBuffer(
            Device device,
            RenderPass renderPass,
            ImageView[] imageViews,
            int width,
            int height,
            int layers
    ) {
        this.device = device;

        Logger.debug("Creating frame buffer");
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // Position i in this buffer feeds attachment i of the render pass, so the views must
            // be passed in the render pass's attachment order.
            LongBuffer pAttachments = stack.mallocLong(imageViews.length);
            for (int i = 0; i < imageViews.length; i++) {
                pAttachments.put(i, imageViews[i].getVkImageView());
            }

            VkFramebufferCreateInfo createInfo = VkFramebufferCreateInfo
                    .calloc(stack)
                    .sType(VK10.VK_STRUCTURE_TYPE_FRAMEBUFFER_CREATE_INFO)
                    .renderPass(renderPass.getVkRenderPass())
                    .attachmentCount(renderPass.getAttachmentCount())
                    .pAttachments(pAttachments)
                    .width(width)
                    .height(height)
                    .layers(layers);

            LongBuffer pFrameBuffer = stack.mallocLong(1);
            VulkanUtils.vkCheck(
                    VK10.vkCreateFramebuffer(device.getVkDevice(), createInfo, null, pFrameBuffer),
                    "Failed to create FrameBuffer"
            );

            // The stack frame holding the create info and view handles is released when the try
            // block ends; only the returned handle is kept.
            this.vkFrameBuffer = pFrameBuffer.get(0);
        }
    }

    public void cleanup() {
        Logger.debug("Destroying frame buffer");
        VK10.vkDestroyFramebuffer(this.device.getVkDevice(), this.vkFrameBuffer, null);
    }

    public Device getDevice() {
        return this.device;
    }

    public long getVkFrameBuffer() {
        return this.vkFrameBuffer;
    }
}
