/*
 * Builds a Vulkan render pass from Attachment, Subpass and SubpassDependency objects, and records
 * its begin and end commands. The constructor turns each object reference into its position in the
 * given lists and fills attachment, subpass and dependency descriptions in stack memory. It then
 * keeps the resulting handle plus the attachment count. While walking the attachments it also
 * records whether any ends in a depth/stencil layout, which begin later uses to choose the type of
 * the last clear value. A framebuffer built against this pass reads getAttachmentCount.
 */
package core.presentation;

import core.Device;
import core.command.CommandBuffer;
import core.enums.ImageLayout;
import core.utils.VulkanUtils;

import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.util.List;
import java.util.Map;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkAttachmentDescription;
import org.lwjgl.vulkan.VkAttachmentReference;
import org.lwjgl.vulkan.VkClearColorValue;
import org.lwjgl.vulkan.VkClearDepthStencilValue;
import org.lwjgl.vulkan.VkClearValue;
import org.lwjgl.vulkan.VkRenderPassBeginInfo;
import org.lwjgl.vulkan.VkRenderPassCreateInfo;
import org.lwjgl.vulkan.VkSubpassDependency;
import org.lwjgl.vulkan.VkSubpassDescription;
import org.tinylog.Logger;

public class RenderPass {

    private final Device device;
    private final long vkRenderPass;
    private final int attachmentCount;
    /**
     * Set during construction when any attachment's final layout is one of the two depth/stencil
     * layouts; begin then treats the last attachment as the depth/stencil one.
     */
    private boolean hasDepthStencil;

    public RenderPass(
            Device device,
            List<Attachment> attachments,
            List<Subpass> subpasses,
            List<SubpassDependency> dependencies
    ) {
        this.device = device;
        this.hasDepthStencil = false;

        Logger.debug("Creating render pass");
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // A null list is treated as empty, giving zero-sized description buffers.
            this.attachmentCount = attachments == null ? 0 : attachments.size();
            int numSubpasses = subpasses == null ? 0 : subpasses.size();
            int numSubpassDependencies = dependencies == null ? 0 : dependencies.size();

            VkAttachmentDescription.Buffer attachmentDescriptions = VkAttachmentDescription.calloc(
                    this.attachmentCount,
                    stack
            );
            for (int i = 0; i < this.attachmentCount; i++) {
                Attachment attachment = attachments.get(i);

                if (attachment.getFinalLayout() == ImageLayout.DEPTH_STENCIL_ATTACHMENT_OPTIMAL ||
                        attachment.getFinalLayout() == ImageLayout.DEPTH_STENCIL_READ_ONLY_OPTIMAL) {
                    hasDepthStencil = true;
                }

                // Stencil load and store operations and flags are not set, so they keep the zeroed
                // values from calloc.
                attachmentDescriptions.get(i)
                        .format(attachment.getFormat().value)
                        .samples(attachment.getSampleCount().value)
                        .loadOp(attachment.getLoadOp().value)
                        .storeOp(attachment.getStoreOp().value)
                        .initialLayout(attachment.getInitialLayout().value)
                        .finalLayout(attachment.getFinalLayout().value);
            }

            VkSubpassDescription.Buffer subpassDescriptions = VkSubpassDescription.calloc(
                    numSubpasses,
                    stack
            );
            for (int i = 0; i < numSubpasses; i++) {
                Subpass subpass = subpasses.get(i);
                VkSubpassDescription subpassDescription = subpassDescriptions.get(i);
                subpassDescription.pipelineBindPoint(subpass.getPipelineBindPoint().value);

                int numAttachmentRefs = subpass.getNumberOfAttachmentReferences();
                // A depth/stencil attachment alone is not counted as a reference but still has to be set
                if ((numAttachmentRefs == 0 && subpass.getDepthStencilAttachment() == null) || attachments == null) {
                    // A skipped subpass keeps only its bind point, and every reference field stays
                    // zeroed from calloc. A null attachment list also causes a skip, since the
                    // lookups below need it.
                    continue;
                }

                Map<Attachment, ImageLayout> inputAttachments = subpass.getInputAttachments();
                if (inputAttachments != null) {
                    VkAttachmentReference.Buffer inputRefs = VkAttachmentReference.calloc(inputAttachments.size(), stack);
                    int index = 0;
                    for (Map.Entry<Attachment, ImageLayout> entry : inputAttachments.entrySet()) {
                        // indexOf matches by Attachment equality, which is identity, so a
                        // reference must use the same instance held in the attachments list.
                        inputRefs.get(index)
                                .attachment(attachments.indexOf(entry.getKey()))
                                .layout(entry.getValue().value);
                        index++;
                    }
                    // The LWJGL buffer setter also sets the input attachment count from the
                    // buffer's size.
                    subpassDescription.pInputAttachments(inputRefs);
                }

                Map<Attachment, ImageLayout> colorAttachments = subpass.getColorAttachments();
                if (colorAttachments != null) {
                    VkAttachmentReference.Buffer colorRefs = VkAttachmentReference.calloc(colorAttachments.size(), stack);
                    int index = 0;
                    // Entries come out in the order of the add calls. A colour reference's position
                    // is its fragment shader output location.
                    for (Map.Entry<Attachment, ImageLayout> entry : colorAttachments.entrySet()) {
                        colorRefs.get(index)
                                .attachment(attachments.indexOf(entry.getKey()))
                                .layout(entry.getValue().value);
                        index++;
                    }
                    // The colour count is set explicitly, and Vulkan reads the resolve array with
                    // this same count.
                    subpassDescription
                            .colorAttachmentCount(colorAttachments.size())
                            .pColorAttachments(colorRefs);
                }

                Map<Attachment, ImageLayout> resolveAttachments = subpass.getResolveAttachments();
                if (resolveAttachments != null) {
                    VkAttachmentReference.Buffer resolveRefs = VkAttachmentReference.calloc(resolveAttachments.size(), stack);
                    int index = 0;
                    for (Map.Entry<Attachment, ImageLayout> entry : resolveAttachments.entrySet()) {
                        resolveRefs.get(index)
                                .attachment(attachments.indexOf(entry.getKey()))
                                .layout(entry.getValue().value);
                        index++;
                    }
                    // Resolve references are paired by position with colour references: entry k
                    // resolves colour entry k, so the number added should match the colour count.
                    subpassDescription.pResolveAttachments(resolveRefs);
                }

                List<Attachment> preserveAttachments = subpass.getPreserveAttachments();
                if (preserveAttachments != null) {
                    int numPreserveAttachments = preserveAttachments.size();
                    IntBuffer preserveIndices = stack.mallocInt(numPreserveAttachments);
                    for (Attachment attachment : preserveAttachments) {
                        preserveIndices.put(attachments.indexOf(attachment));
                    }
                    // put advanced the position to the end; flip resets it to zero with the limit
                    // at the count, so the setter sees every index.
                    preserveIndices.flip();
                    subpassDescription.pPreserveAttachments(preserveIndices);
                }

                Attachment depthStencilAttachment = subpass.getDepthStencilAttachment();
                ImageLayout depthStencilLayout = subpass.getDepthStencilLayout();
                if (depthStencilAttachment != null) {
                    VkAttachmentReference depthStencilRef = VkAttachmentReference
                            .calloc(stack)
                            .attachment(attachments.indexOf(depthStencilAttachment))
                            .layout(depthStencilLayout.value);
                    subpassDescription.pDepthStencilAttachment(depthStencilRef);
                }
            }

            VkSubpassDependency.Buffer subpassDependencies = VkSubpassDependency.calloc(
                    numSubpassDependencies,
                    stack
            );
            for (int i = 0; i < numSubpassDependencies; i++) {
                SubpassDependency dependency = dependencies.get(i);
                // A dependency side left unset is null, and indexOf then returns -1, which as an
                // unsigned value is VK_SUBPASS_EXTERNAL, provided the subpass list holds no null.
                // Framebuffer-local dependencies get the by-region flag.
                subpassDependencies.get(i)
                        .srcSubpass(subpasses.indexOf(dependency.getSrcSubpass()))
                        .dstSubpass(subpasses.indexOf(dependency.getDstSubpass()))
                        .srcStageMask(dependency.getSrcStageMask())
                        .dstStageMask(dependency.getDstStageMask())
                        .srcAccessMask(dependency.getSrcAccessMask())
                        .dstAccessMask(dependency.getDstAccessMask())
                        .dependencyFlags(dependency.isFrameBufferLocal() ? VK10.VK_DEPENDENCY_BY_REGION_BIT : 0);
            }

            // Each buffer setter also sets the matching count field from the buffer size, so
            // zero-sized buffers give zero counts.
            VkRenderPassCreateInfo createInfo = VkRenderPassCreateInfo
                    .calloc(stack)
                    .sType(VK10.VK_STRUCTURE_TYPE_RENDER_PASS_CREATE_INFO)
                    .pAttachments(attachmentDescriptions)
                    .pSubpasses(subpassDescriptions)
                    .pDependencies(subpassDependencies);

            LongBuffer pRenderPass = stack.mallocLong(1);
            VulkanUtils.vkCheck(
                    VK10.vkCreateRenderPass(device.getVkDevice(), createInfo, null, pRenderPass),
                    "Failed to create RenderPass"
            );

            this.vkRenderPass = pRenderPass.get(0);
        }
    }

    public void begin(MemoryStack stack, CommandBuffer cmd, FrameBuffer frameBuffer, int width, int height) {
        VkClearColorValue clearColorValue = VkClearColorValue.calloc(stack);
        // Colour attachments clear to 1.0 in all four channels, while depth clears to 1.0 and
        // stencil to 1. Only attachments whose load operation is CLEAR use these values.
        clearColorValue.float32(0, 1f).float32(1, 1f).float32(2, 1f).float32(3, 1f);

        VkClearDepthStencilValue clearDepthStencilValue = VkClearDepthStencilValue.calloc(stack);
        clearDepthStencilValue.depth(1f).stencil(1);

        // The render area starts at offset zero, left there by calloc, and covers width by height.
        VkRenderPassBeginInfo beginInfo = VkRenderPassBeginInfo.calloc(stack)
                .sType(VK10.VK_STRUCTURE_TYPE_RENDER_PASS_BEGIN_INFO)
                .renderPass(this.vkRenderPass)
                .framebuffer(frameBuffer.getVkFrameBuffer())
                .renderArea(a -> a.extent(e -> e
                        .width(width)
                        .height(height)))
                .clearValueCount(this.attachmentCount);

        // There is one clear value per attachment, in attachment order. With three attachments
        // including a depth/stencil one, indices 0 and 1 get colour and index 2 gets
        // depth/stencil; without one, all three get colour.
        VkClearValue.Buffer clearValues = VkClearValue.calloc(this.attachmentCount, stack);
        for (int i = 0; i < this.attachmentCount - 1; i++) {
            clearValues.get(i).color(clearColorValue);
        }

        if (this.hasDepthStencil) {
            clearValues.get(this.attachmentCount - 1).depthStencil(clearDepthStencilValue);
        } else {
            clearValues.get(this.attachmentCount - 1).color(clearColorValue);
        }

        beginInfo.pClearValues(clearValues);
        // Inline contents mean the draw commands are recorded straight into cmd, and end must be
        // called on the same buffer before recording finishes.
        VK10.vkCmdBeginRenderPass(cmd.getVkCommandBuffer(), beginInfo, VK10.VK_SUBPASS_CONTENTS_INLINE);
    }

    public void end(CommandBuffer cmd) {
        VK10.vkCmdEndRenderPass(cmd.getVkCommandBuffer());
    }

    public void cleanup() {
        Logger.debug("Destroying render pass");
        VK10.vkDestroyRenderPass(this.device.getVkDevice(), this.vkRenderPass, null);
    }

    public Device getDevice() {
        return this.device;
    }

    public long getVkRenderPass() {
        return this.vkRenderPass;
    }

    /**
     * Framebuffers built for this pass take this as their attachment count.
     */
    public int getAttachmentCount() {
        return this.attachmentCount;
    }
}
