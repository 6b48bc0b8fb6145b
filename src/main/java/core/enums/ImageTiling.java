package core.enums;

import static org.lwjgl.vulkan.VK10.*;

/** Specifies the tiling arrangement of the data in an image. */
public enum ImageTiling {
    /** Specifies optimal tiling (texels are laid out in an implementation-dependent arrangement, for more efficient memory access). */
    OPTIMAL                         (VK_IMAGE_TILING_OPTIMAL),

    /** Specifies linear tiling (texels are laid out in memory in row-major order, possibly with some padding on each row). */
    LINEAR                          (VK_IMAGE_TILING_LINEAR);

    /**
     * Enumerated code, not a bit flag, so values must not be OR-ed. They must match Vulkan's
     * VkImageTiling values.
     */
    public final int value;

    ImageTiling(int value) {
        this.value = value;
    }
}
