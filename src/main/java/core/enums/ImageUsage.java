package core.enums;

import java.util.List;

import static org.lwjgl.vulkan.VK10.*;

/** Bit mask specifying intended usage of an image. */
public enum ImageUsage {
    /**
     * Specifies that the image can be used as the source of a transfer command.
     */
    TRANSFER_SRC                (VK_IMAGE_USAGE_TRANSFER_SRC_BIT),

    /**
     * Specifies that the image can be used as the destination of a transfer command, such as a
     * copy or clear.
     */
    TRANSFER_DST                (VK_IMAGE_USAGE_TRANSFER_DST_BIT),

    /** Specifies that the image can be used to create a VkImageView suitable for occupying a descriptor set slot of type VK_DESCRIPTOR_TYPE_SAMPLED_IMAGE or VK_DESCRIPTOR_TYPE_COMBINED_IMAGE_SAMPLER, and be sampled by a shader. */
    SAMPLED                     (VK_IMAGE_USAGE_SAMPLED_BIT),

    /** Specifies that the image can be used to create a VkImageView suitable for occupying a descriptor set slot of type VK_DESCRIPTOR_TYPE_STORAGE_IMAGE. */
    STORAGE                     (VK_IMAGE_USAGE_STORAGE_BIT),

    /** Specifies that the image can be used to create a VkImageView suitable for use as a color or resolve attachment in a VkFramebuffer. */
    COLOR_ATTACHMENT            (VK_IMAGE_USAGE_COLOR_ATTACHMENT_BIT),

    /**
     * Specifies that the image can be used to create a VkImageView suitable for use as a
     * depth/stencil attachment in a VkFramebuffer.
     */
    DEPTH_STENCIL_ATTACHMENT    (VK_IMAGE_USAGE_DEPTH_STENCIL_ATTACHMENT_BIT),

    /** Specifies that the memory bound to this image will have been allocated with the VK_MEMORY_PROPERTY_LAZILY_ALLOCATED_BIT (see Memory Allocation) and such images can only be used as transient attachments within a render pass. This bit can be set for any usage, but if no other usage bits are set, the only valid usage of the resulting image is as a transient attachment. */
    TRANSIENT_ATTACHMENT        (VK_IMAGE_USAGE_TRANSIENT_ATTACHMENT_BIT),

    /** Specifies that the image can be used to create a VkImageView suitable for occupying a descriptor set slot of type VK_DESCRIPTOR_TYPE_INPUT_ATTACHMENT; be read from a shader as an input attachment; and be used as an input attachment in a framebuffer. */
    INPUT_ATTACHMENT            (VK_IMAGE_USAGE_INPUT_ATTACHMENT_BIT);

    /**
     * Raw Vulkan usage bit. Each constant is a distinct single bit, so constants can be combined
     * with OR.
     */
    public final int bit;

    ImageUsage(int bit) {
        this.bit = bit;
    }

    /**
     * ORs the usages; no arguments gives 0. Example: COLOR_ATTACHMENT, TRANSFER_SRC gives 0x10 |
     * 0x01 = 0x11.
     */
    public static int mask(ImageUsage... imageUsageBits) {
        int result = 0;
        for (ImageUsage imageUsage : imageUsageBits)
            result |= imageUsage.bit;
        return result;
    }

    /**
     * List form of mask; an empty list gives 0.
     */
    public static int mask(List<ImageUsage> imageUsageBits) {
        return mask(imageUsageBits.toArray(new ImageUsage[0]));
    }
}
