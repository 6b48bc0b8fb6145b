/*
 * Vulkan helpers. vkCheck turns any result other than VK_SUCCESS into a RuntimeException that
 * carries the numeric code.
 */
package core.utils;

import core.PhysicalDevice;

import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkMemoryType;

public class VulkanUtils {

    public static void vkCheck(int result, String errorMessage) {
        if(result != VK10.VK_SUCCESS) {
            throw new RuntimeException(errorMessage + ": " + result);
        }
    }

    /**
     * Bit i of memoryTypeBits allows type i, and the first allowed type whose flags contain every
     * requested bit wins. With bits 0b0110, type 0 is skipped and type 1 is tested first.
     */
    public static int chooseMemoryType(PhysicalDevice physicalDevice, int memoryTypeBits, int requestedProperties) {
        VkMemoryType.Buffer memoryTypes = physicalDevice.getVkPhysicalDeviceMemoryProperties().memoryTypes();

        for(int i = 0; i < memoryTypes.remaining(); i++) {
            if((memoryTypeBits & 1) == 1 && (memoryTypes.get(i).propertyFlags() & requestedProperties) == requestedProperties) {
                return i;
            }
            // Move the bit of the next memory type into position 0
            memoryTypeBits >>= 1;
        }

        throw new RuntimeException("Couldn't find adequate memory type");
    }
}
