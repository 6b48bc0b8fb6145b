package core.enums;

import org.lwjgl.vulkan.KHRSurface;

/** Colour spaces a surface can present in. */
public enum ColorSpace {
    /** Specifies support for the sRGB colour space with its non-linear transfer function. */
    SRGB_NONLINEAR_KHR      (KHRSurface.VK_COLOR_SPACE_SRGB_NONLINEAR_KHR);

    /**
     * Enumerated code, not a bit flag. It must equal the matching VkColorSpaceKHR value.
     */
    public final int value;

    ColorSpace(int value) {
        this.value = value;
    }
}
