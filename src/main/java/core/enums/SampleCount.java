package core.enums;

import static org.lwjgl.vulkan.VK10.*;

/** Number of samples per texel. */
public enum SampleCount {
    COUNT_1     (VK_SAMPLE_COUNT_1_BIT),
    COUNT_2     (VK_SAMPLE_COUNT_2_BIT),
    COUNT_4     (VK_SAMPLE_COUNT_4_BIT),
    COUNT_8     (VK_SAMPLE_COUNT_8_BIT),
    COUNT_16    (VK_SAMPLE_COUNT_16_BIT),
    COUNT_32    (VK_SAMPLE_COUNT_32_BIT),
    COUNT_64    (VK_SAMPLE_COUNT_64_BIT);

    /**
     * Each value must equal the matching VkSampleCountFlagBits bit. Pass exactly one.
     */
    public final int value;

    SampleCount(int value) {
        this.value = value;
    }
}
