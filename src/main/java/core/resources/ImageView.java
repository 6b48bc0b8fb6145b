/*
 * Wraps a Vulkan view over an image handle it is given, built from an ImageViewData, and records
 * layout transitions for that image. The constructor creates the view at once.
 * recordImageTransition reuses the same ImageViewData subresource range, so each barrier covers
 * exactly the mip levels and layers the view sees. cleanup destroys only the view. The
 * ImageViewData is kept by reference, so changing it after construction alters later barriers but
 * not the view already created.
 */
package core.resources;

import core.Device;
import core.command.CommandBuffer;

import java.nio.LongBuffer;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkImageMemoryBarrier;
import org.lwjgl.vulkan.VkImageViewCreateInfo;
import org.tinylog.Logger;

import static core.utils.VulkanUtils.vkCheck;
import static org.lwjgl.vulkan.VK10.*;

public class ImageView {

    private final Device device;
    private final ImageViewData imageViewData;
    /**
     * The image handle is only referenced: cleanup never destroys it, so whoever owns the image
     * must destroy it separately.
     */
    private final long image;
    private final long vkImageView;

    public ImageView(Device device, long image, ImageViewData imageViewData) {
        this.device = device;
        this.image = image;
        this.imageViewData = imageViewData;

        Logger.debug("Creating image view");

        try(MemoryStack stack = MemoryStack.stackPush()) {

            // calloc on the stack zeroes the struct, so flags and pNext stay 0 and the component
            // swizzles stay at identity; the struct is freed when the try block ends.
            VkImageViewCreateInfo createInfo = VkImageViewCreateInfo.calloc(stack)
                    .sType(VK_STRUCTURE_TYPE_IMAGE_VIEW_CREATE_INFO)
                    .image(image)
                    .viewType(imageViewData.getViewType().value)
                    .format(imageViewData.getFormat().value)
                    .subresourceRange(subRange -> {
                        subRange.aspectMask(imageViewData.getAspectMask())
                                .baseMipLevel(imageViewData.getBaseMipLevel())
                                .levelCount(imageViewData.getLevelCount())
                                .baseArrayLayer(imageViewData.getBaseArrayLayer())
                                .layerCount(imageViewData.getLayerCount());
                    });

            // A one-slot native buffer that receives the created view handle from
            // vkCreateImageView.
            LongBuffer pImageView = stack.mallocLong(1);
            vkCheck(vkCreateImageView(device.getVkDevice(), createInfo, null, pImageView),
                    "Failed to create image view");
            vkImageView = pImageView.get(0);
        }
    }

    public void recordImageTransition(CommandBuffer commandBuffer, ImageTransitionData transitionData) {
        try(MemoryStack stack = MemoryStack.stackPush()) {
            // A single zeroed image barrier allocated in this stack frame, so it must be passed to
            // vkCmdPipelineBarrier before the try block closes.
            VkImageMemoryBarrier.Buffer memoryBarrier = VkImageMemoryBarrier.calloc(1, stack);
            memoryBarrier.get(0)
                    .sType(VK_STRUCTURE_TYPE_IMAGE_MEMORY_BARRIER)
                    .srcAccessMask(transitionData.getSrcAccessMask())
                    .dstAccessMask(transitionData.getDstAccessMask())
                    .oldLayout(transitionData.getOldLayout().value)
                    .newLayout(transitionData.getNewLayout().value)
                    .srcQueueFamilyIndex(transitionData.getSrcQueueFamilyIndex())
                    .dstQueueFamilyIndex(transitionData.getDstQueueFamilyIndex())
                    .image(image)
                    .subresourceRange(range -> {
                        range.aspectMask(imageViewData.getAspectMask())
                                .baseMipLevel(imageViewData.getBaseMipLevel())
                                .levelCount(imageViewData.getLevelCount())
                                .baseArrayLayer(imageViewData.getBaseArrayLayer())
                                .layerCount(imageViewData.getLayerCount());
                    });

            // Only the image barrier is passed; the global memory and buffer barrier arrays are
            // null. The call only records into the command buffer, so the transition takes effect
            // when that buffer is submitted.
            vkCmdPipelineBarrier(commandBuffer.getVkCommandBuffer(), transitionData.getSrcStageMask(),
                    transitionData.getDstStageMask(),
                    transitionData.isFramebufferLocal() ? VK_DEPENDENCY_BY_REGION_BIT : 0, null, null, memoryBarrier);
        }
    }

    public void cleanup() {
        Logger.debug("Destroying image view");
        // Must run before the device is destroyed, and the view must not be used after this call.
        vkDestroyImageView(device.getVkDevice(), vkImageView, null);
    }



    public Device getDevice() {
        return device;
    }

    public long getImage() {
        return image;
    }

    public ImageViewData getImageViewData() {
        return imageViewData;
    }

    public long getVkImageView() {
        return vkImageView;
    }


}
