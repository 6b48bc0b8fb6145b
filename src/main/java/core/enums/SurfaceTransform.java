package core.enums;

import static org.lwjgl.vulkan.KHRSurface.*;

/** Presentation transforms supported on a device. */
public enum SurfaceTransform {
    /** Image contents are presented without being transformed. */
    IDENTITY                        (VK_SURFACE_TRANSFORM_IDENTITY_BIT_KHR),

    /** Image contents are rotated 90 degrees clockwise. */
    ROTATE_90                       (VK_SURFACE_TRANSFORM_ROTATE_90_BIT_KHR),

    /** Image contents are rotated 180 degrees clockwise. */
    ROTATE_180                      (VK_SURFACE_TRANSFORM_ROTATE_180_BIT_KHR),

    /** Image contents are rotated 270 degrees clockwise. */
    ROTATE_270                      (VK_SURFACE_TRANSFORM_ROTATE_270_BIT_KHR),

    /** Image contents are mirrored horizontally. */
    HORIZONTAL_MIRROR               (VK_SURFACE_TRANSFORM_HORIZONTAL_MIRROR_BIT_KHR),

    /** Image contents are mirrored horizontally, then rotated 90 degrees clockwise. */
    HORIZONTAL_MIRROR_ROTATE_90     (VK_SURFACE_TRANSFORM_HORIZONTAL_MIRROR_ROTATE_90_BIT_KHR),

    /** Image contents are mirrored horizontally, then rotated 180 degrees clockwise. */
    HORIZONTAL_MIRROR_ROTATE_180    (VK_SURFACE_TRANSFORM_HORIZONTAL_MIRROR_ROTATE_180_BIT_KHR),

    /** Image contents are mirrored horizontally, then rotated 270 degrees clockwise. */
    HORIZONTAL_MIRROR_ROTATE_270    (VK_SURFACE_TRANSFORM_HORIZONTAL_MIRROR_ROTATE_270_BIT_KHR),

    /** Presentations transforms are not specified, and are instead determined by platform-specific considerations and mechanisms outside Vulkan. */
    INHERIT                         (VK_SURFACE_TRANSFORM_INHERIT_BIT_KHR);

    /**
     * Each constant is a distinct single bit. The device reports its supported transforms as a
     * mask, and a transform is supported when (supportedMask & value) != 0. When choosing a
     * transform, pass exactly one value.
     */
    public final int value;

    /**
     * Each value must equal the matching Vulkan transform bit.
     */
    SurfaceTransform(int value) {
        this.value = value;
    }
}
