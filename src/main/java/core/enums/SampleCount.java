package core.enums;

/** Number of samples per texel. */
public enum SampleCount {
    COUNT_1     (0x00000001),
    COUNT_2     (0x00000002),
    COUNT_4     (0x00000004),
    COUNT_8     (0x00000008),
    COUNT_16    (0x00000010),
    COUNT_32    (0x00000020),
    COUNT_64    (0x00000040);

    /**
     * Each value must equal the matching VkSampleCountFlagBits bit. Pass exactly one.
     */
    public final int value;

    SampleCount(int value) {
        this.value = value;
    }
}
