package core.enums;

import static org.lwjgl.vulkan.VK10.*;

/** Formats of texels in an image. */
public enum ImageFormat {
    R8G8B8A8_UNORM          (VK_FORMAT_R8G8B8A8_UNORM),
    R8G8B8A8_SRGB           (VK_FORMAT_R8G8B8A8_SRGB),
    B8G8R8A8_UNORM          (VK_FORMAT_B8G8R8A8_UNORM),
    B8G8R8A8_SRGB           (VK_FORMAT_B8G8R8A8_SRGB),
    D32_SFLOAT              (VK_FORMAT_D32_SFLOAT);

    /**
     * Enumerated code, not a bit flag. It must equal the matching VkFormat value.
     */
    public final int value;

    ImageFormat(int value) {
        this.value = value;
    }

    /**
     * Returns the constant whose value is the given VkFormat, such as one a surface reports.
     */
    public static ImageFormat get(int value) {
        for (ImageFormat format : values())
            if (format.value == value)
                return format;
        throw new RuntimeException("Unsupported image format: " + value);
    }
}
