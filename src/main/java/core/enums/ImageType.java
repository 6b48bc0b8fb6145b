package core.enums;

public enum ImageType {
    TYPE_1D     (0),
    TYPE_2D     (1),
    TYPE_3D     (2);

    /**
     * Enumerated code passed to Vulkan as is, not a bit flag. Vulkan reads this field, not
     * ordinal().
     */
    public final int value;

    ImageType(int value) {
        this.value = value;
    }
}
