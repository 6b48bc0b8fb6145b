package core.enums;

/** Presentation transforms supported on a device. */
public enum SurfaceTransform {
    /** Image contents are presented without being transformed. */
    IDENTITY                        (0x00000001),

    /** Image contents are rotated 90 degrees clockwise. */
    ROTATE_90                       (0x00000002),

    /** Image contents are rotated 180 degrees clockwise. */
    ROTATE_180                      (0x00000004),

    /** Image contents are rotated 270 degrees clockwise. */
    ROTATE_270                      (0x00000008),

    /** Image contents are mirrored horizontally. */
    HORIZONTAL_MIRROR               (0x00000010),

    /** Image contents are mirrored horizontally, then rotated 90 degrees clockwise. */
    HORIZONTAL_MIRROR_ROTATE_90     (0x00000020),

    /** Image contents are mirrored horizontally, then rotated 180 degrees clockwise. */
    HORIZONTAL_MIRROR_ROTATE_180    (0x00000040),

    /** Image contents are mirrored horizontally, then rotated 270 degrees clockwise. */
    HORIZONTAL_MIRROR_ROTATE_270    (0x00000080),

    /** Presentations transforms are not specified, and are instead determined by platform-specific considerations and mechanisms outside Vulkan. */
    INHERIT                         (0x00000100);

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
