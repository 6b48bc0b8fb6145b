package core.enums;

import org.lwjgl.vulkan.KHRSwapchain;

import static org.lwjgl.vulkan.VK10.*;

/** Layouts of an image's memory, each allowing some kinds of access. */
public enum ImageLayout {
    UNDEFINED                           (VK_IMAGE_LAYOUT_UNDEFINED),
    GENERAL                             (VK_IMAGE_LAYOUT_GENERAL),
    COLOR_ATTACHMENT_OPTIMAL            (VK_IMAGE_LAYOUT_COLOR_ATTACHMENT_OPTIMAL),
    DEPTH_STENCIL_ATTACHMENT_OPTIMAL    (VK_IMAGE_LAYOUT_DEPTH_STENCIL_ATTACHMENT_OPTIMAL),
    DEPTH_STENCIL_READ_ONLY_OPTIMAL     (VK_IMAGE_LAYOUT_DEPTH_STENCIL_READ_ONLY_OPTIMAL),
    SHADER_READ_ONLY_OPTIMAL            (VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL),
    TRANSFER_SRC_OPTIMAL                (VK_IMAGE_LAYOUT_TRANSFER_SRC_OPTIMAL),
    TRANSFER_DST_OPTIMAL                (VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL),
    PREINITIALIZED                      (VK_IMAGE_LAYOUT_PREINITIALIZED),
    PRESENT_SRC_KHR                     (KHRSwapchain.VK_IMAGE_LAYOUT_PRESENT_SRC_KHR);

    /**
     * Enumerated code, not a bit flag. It must equal the matching VkImageLayout value.
     */
    public final int value;

    ImageLayout(int value) {
        this.value = value;
    }
}
