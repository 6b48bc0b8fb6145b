package core.enums;

import static org.lwjgl.vulkan.KHRSurface.*;

/** Alpha compositing modes supported on a device. */
public enum CompositeAlpha {
    /** The alpha channel, if it exists, of the images is ignored in the compositing process. Instead, the image is treated as if it has a constant alpha of 1.0. */
    OPAQUE                          (VK_COMPOSITE_ALPHA_OPAQUE_BIT_KHR),

    /** The alpha channel, if it exists, of the images is respected in the compositing process. The non-alpha channels of the image are expected to already be multiplied by the alpha channel by the application. */
    PRE_MULTIPLIED                  (VK_COMPOSITE_ALPHA_PRE_MULTIPLIED_BIT_KHR),

    /** The alpha channel, if it exists, of the images is respected in the compositing process. The non-alpha channels of the image are not expected to already be multiplied by the alpha channel by the application; instead, the compositor will multiply the non-alpha channels of the image by the alpha channel during compositing. */
    POST_MULTIPLIED                 (VK_COMPOSITE_ALPHA_POST_MULTIPLIED_BIT_KHR),

    /** The way in which the presentation engine treats the alpha channel in the images is unknown to the Vulkan API. Instead, the application is responsible for setting the composite alpha blending mode using native window system commands. If the application does not set the blending mode using native window system commands, then a platform-specific default will be used. */
    INHERIT                         (VK_COMPOSITE_ALPHA_INHERIT_BIT_KHR);

    /**
     * Each constant is a distinct single bit. A device reports its supported modes as a mask, and
     * a mode is supported when (supportedMask & value) != 0. When choosing a mode, pass exactly
     * one of these values, not an OR of several.
     */
    public final int value;

    CompositeAlpha(int value) {
        this.value = value;
    }
}
