/*
 * Each mode's value holds the Vulkan constant for exclusive or concurrent queue-family access.
 */
package core.enums;

import static org.lwjgl.vulkan.VK10.*;

/** Buffer and Image sharing modes */
public enum SharingMode {
    EXCLUSIVE   (VK_SHARING_MODE_EXCLUSIVE),
    CONCURRENT  (VK_SHARING_MODE_CONCURRENT);

    public final int value;

    SharingMode(int value) {
        this.value = value;
    }
}
