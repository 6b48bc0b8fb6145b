/*
 * Tests chooseMemoryType against a made-up memory table. A PhysicalDevice subclass returns a
 * hand-filled properties struct with three types, so the choice depends only on the type filter
 * bits and the required flags.
 */
package core.utils;

import core.PhysicalDevice;

import org.junit.jupiter.api.Test;
import org.lwjgl.vulkan.VkMemoryType;
import org.lwjgl.vulkan.VkPhysicalDeviceMemoryProperties;

import static core.Vulkan.instance;
import static core.utils.VulkanUtils.chooseMemoryType;
import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.system.MemoryUtil.memPutInt;
import static org.lwjgl.vulkan.VK10.*;

class VulkanUtilsTest {

    @Test
    void choosesTheLowestAllowedTypeWithEveryFlag() {
        // lavapipe has a single memory type, so three are laid out here.
        var properties = VkPhysicalDeviceMemoryProperties.calloc();
        int[] flags = {
                VK_MEMORY_PROPERTY_DEVICE_LOCAL_BIT,
                VK_MEMORY_PROPERTY_HOST_VISIBLE_BIT,
                VK_MEMORY_PROPERTY_HOST_VISIBLE_BIT | VK_MEMORY_PROPERTY_HOST_COHERENT_BIT};
        // The count and each type's flags are written at their field offsets in the zeroed struct.
        memPutInt(properties.address() + VkPhysicalDeviceMemoryProperties.MEMORYTYPECOUNT, flags.length);
        for (int i = 0; i < flags.length; i++)
            memPutInt(properties.memoryTypes(i).address() + VkMemoryType.PROPERTYFLAGS, flags[i]);
        var physicalDevice = new PhysicalDevice(instance) {
            @Override
            public VkPhysicalDeviceMemoryProperties getVkPhysicalDeviceMemoryProperties() {
                return properties;
            }
        };

        // Bit i of the filter allows type i. With all three allowed, type 1 is the lowest with
        // HOST_VISIBLE, while 0b101 rules out type 1 and leaves type 2.
        assertEquals(1, chooseMemoryType(physicalDevice, 0b111, VK_MEMORY_PROPERTY_HOST_VISIBLE_BIT));
        assertEquals(2, chooseMemoryType(physicalDevice, 0b101, VK_MEMORY_PROPERTY_HOST_VISIBLE_BIT));
        assertEquals(2, chooseMemoryType(physicalDevice, 0b111,
                VK_MEMORY_PROPERTY_HOST_VISIBLE_BIT | VK_MEMORY_PROPERTY_HOST_COHERENT_BIT));
        // 0b011 allows only types 0 and 1, and neither is coherent, so no type fits.
        var error = assertThrows(RuntimeException.class,
                () -> chooseMemoryType(physicalDevice, 0b011, VK_MEMORY_PROPERTY_HOST_COHERENT_BIT));
        assertEquals("Couldn't find adequate memory type", error.getMessage());
        physicalDevice.cleanup();
        properties.free();
    }
}
