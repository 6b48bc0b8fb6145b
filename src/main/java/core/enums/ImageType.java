/*
 * Maps image dimensionality to the Vulkan image type integer carried in value.
 */
package core.enums;

import static org.lwjgl.vulkan.VK10.*;

public enum ImageType {
    TYPE_1D     (VK_IMAGE_TYPE_1D),
    TYPE_2D     (VK_IMAGE_TYPE_2D),
    TYPE_3D     (VK_IMAGE_TYPE_3D);

    public final int value;

    ImageType(int value) {
        this.value = value;
    }
}
