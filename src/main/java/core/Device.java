/*
 * Creates the Vulkan logical device for a chosen PhysicalDevice, asking for queues from its
 * graphics family only and enabling the swap chain extension so images can be presented. The
 * create-info structs live on a MemoryStack frame that is popped when the constructor returns, so
 * only the VkDevice handle outlives construction. The PhysicalDevice is kept so later code can
 * reach its queue family index and memory properties through this object.
 */
package core;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkDeviceCreateInfo;
import org.lwjgl.vulkan.VkDeviceQueueCreateInfo;
import org.tinylog.Logger;

import static core.utils.VulkanUtils.vkCheck;
import static org.lwjgl.vulkan.KHRSwapchain.VK_KHR_SWAPCHAIN_EXTENSION_NAME;
import static org.lwjgl.vulkan.VK10.*;

/**
 * Logical device with one queue of the physical device's graphics family and VK_KHR_swapchain
 * enabled.
 */
public class Device {

    private final PhysicalDevice physicalDevice;

    private final VkDevice vkDevice;

    public Device(PhysicalDevice physicalDevice) {
        this.physicalDevice = physicalDevice;
        Logger.debug("Creating device");
        try (var stack = MemoryStack.stackPush()) {
            var queueCreateInfo = VkDeviceQueueCreateInfo.calloc(1, stack);
            // A single priority of 1.0 is given, so exactly one queue of the graphics family is
            // created; Queue objects use index 0 of that family.
            queueCreateInfo.get(0)
                    .sType(VK_STRUCTURE_TYPE_DEVICE_QUEUE_CREATE_INFO)
                    .queueFamilyIndex(physicalDevice.getGraphicsQueueFamilyIndex())
                    .pQueuePriorities(stack.floats(1.0f));
            var createInfo = VkDeviceCreateInfo.calloc(stack)
                    .sType(VK_STRUCTURE_TYPE_DEVICE_CREATE_INFO)
                    .pQueueCreateInfos(queueCreateInfo)
                    .ppEnabledExtensionNames(stack.pointers(stack.UTF8(VK_KHR_SWAPCHAIN_EXTENSION_NAME)));
            PointerBuffer pDevice = stack.mallocPointer(1);
            vkCheck(vkCreateDevice(physicalDevice.getVkPhysicalDevice(), createInfo, null, pDevice),
                    "Failed to create device");
            // The VkDevice wrapper is built from the same createInfo so LWJGL loads device-level
            // function pointers for the extensions enabled here.
            vkDevice = new VkDevice(pDevice.get(0), physicalDevice.getVkPhysicalDevice(), createInfo);
        }
    }

    /**
     * Every object created from this device must be destroyed first.
     */
    public void cleanup() {
        Logger.debug("Destroying device");
        // Only the logical device is destroyed; the PhysicalDevice's own cleanup is a separate
        // call.
        vkDestroyDevice(vkDevice, null);
    }

    public PhysicalDevice getPhysicalDevice() { return physicalDevice; }

    public VkDevice getVkDevice() { return vkDevice; }
}
