package core.enums;

public enum PipelineBindPoint {
    GRAPHICS    (0),
    COMPUTE     (1);

    /**
     * Enumerated code, not a bit flag. Vulkan reads this field.
     */
    public final int value;

    PipelineBindPoint(int value) {
        this.value = value;
    }
}
