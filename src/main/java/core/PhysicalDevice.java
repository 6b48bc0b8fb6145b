/*
 * Enumerates the instance's physical devices with Vulkan's two-call pattern, a count query and
 * then a fill, and keeps the first one that has a graphics-capable queue family and lists
 * VK_KHR_swapchain. The two helpers run their own two-call queries on the constructor's
 * MemoryStack, so their buffers are released when that frame pops. Once a device is chosen, its
 * memory properties are copied into a heap struct that lives until cleanup. Device then uses the
 * chosen handle and graphics family index to create the logical device and its queue.
 */
package core;

import java.nio.IntBuffer;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkExtensionProperties;
import org.lwjgl.vulkan.VkPhysicalDevice;
import org.lwjgl.vulkan.VkPhysicalDeviceMemoryProperties;
import org.lwjgl.vulkan.VkQueueFamilyProperties;
import org.tinylog.Logger;

import static core.utils.VulkanUtils.vkCheck;
import static org.lwjgl.vulkan.KHRSwapchain.VK_KHR_SWAPCHAIN_EXTENSION_NAME;
import static org.lwjgl.vulkan.VK10.*;

/**
 * Picks the first physical device of an instance that supports VK_KHR_swapchain and has a
 * graphics queue family.
 */
public class PhysicalDevice {

    private final VkPhysicalDevice vkPhysicalDevice;

    /**
     * Heap-allocated, so it outlives the constructor's stack frame; it must not be used after
     * cleanup frees it.
     */
    private final VkPhysicalDeviceMemoryProperties vkPhysicalDeviceMemoryProperties;

    /**
     * Never -1 once the constructor returns, since the constructor throws when no device
     * qualifies.
     */
    private final int graphicsQueueFamilyIndex;

    public PhysicalDevice(Instance instance) {
        Logger.debug("Picking physical device");
        try (var stack = MemoryStack.stackPush()) {
            IntBuffer pCount = stack.mallocInt(1);
            vkCheck(vkEnumeratePhysicalDevices(instance.getVkInstance(), pCount, null),
                    "Failed to count physical devices");
            // With zero devices the buffer is empty, the loop below never runs, and the
            // constructor throws.
            PointerBuffer pDevices = stack.mallocPointer(pCount.get(0));
            vkCheck(vkEnumeratePhysicalDevices(instance.getVkInstance(), pCount, pDevices),
                    "Failed to enumerate physical devices");

            VkPhysicalDevice chosen = null;
            // Overwritten for each candidate, but the loop stops as soon as one is chosen, so the
            // final value belongs to the chosen device. For example, device 0 with no graphics
            // family gives -1 and is skipped; device 1 with a graphics family at index 2 and swap
            // chain support ends the loop with family = 2.
            int family = -1;
            for (int i = 0; i < pCount.get(0) && chosen == null; i++) {
                var candidate = new VkPhysicalDevice(pDevices.get(i), instance.getVkInstance());
                family = graphicsQueueFamily(stack, candidate);
                // Extensions are only queried when a graphics family exists, because &&
                // short-circuits.
                if (family >= 0 && supportsSwapChain(stack, candidate))
                    chosen = candidate;
            }
            if (chosen == null)
                throw new RuntimeException("No physical device with a graphics queue and swap chain support");
            vkPhysicalDevice = chosen;
            graphicsQueueFamilyIndex = family;
        }
        // Allocated outside the try block because it must survive the popped stack frame.
        vkPhysicalDeviceMemoryProperties = VkPhysicalDeviceMemoryProperties.calloc();
        vkGetPhysicalDeviceMemoryProperties(vkPhysicalDevice, vkPhysicalDeviceMemoryProperties);
    }

    /**
     * Index of the first queue family with graphics support, or -1.
     */
    private static int graphicsQueueFamily(MemoryStack stack, VkPhysicalDevice device) {
        IntBuffer pCount = stack.mallocInt(1);
        // This query returns void, so there is no result to check; the first call only fills the
        // count.
        vkGetPhysicalDeviceQueueFamilyProperties(device, pCount, null);
        var families = VkQueueFamilyProperties.malloc(pCount.get(0), stack);
        vkGetPhysicalDeviceQueueFamilyProperties(device, pCount, families);
        // The position in this array is the queue family index that Device and Queue are given
        // later.
        for (int i = 0; i < families.capacity(); i++)
            if ((families.get(i).queueFlags() & VK_QUEUE_GRAPHICS_BIT) != 0)
                return i;
        return -1;
    }

    private static boolean supportsSwapChain(MemoryStack stack, VkPhysicalDevice device) {
        IntBuffer pCount = stack.mallocInt(1);
        vkCheck(vkEnumerateDeviceExtensionProperties(device, (String) null, pCount, null),
                "Failed to count device extensions");
        var extensions = VkExtensionProperties.malloc(pCount.get(0), stack);
        vkCheck(vkEnumerateDeviceExtensionProperties(device, (String) null, pCount, extensions),
                "Failed to enumerate device extensions");
        // Names are compared exactly against the extension constant.
        return extensions.stream().anyMatch(e -> VK_KHR_SWAPCHAIN_EXTENSION_NAME.equals(e.extensionNameString()));
    }

    public void cleanup() {
        // Only the memory properties are freed; the VkPhysicalDevice handle belongs to the
        // instance and has no destroy call.
        vkPhysicalDeviceMemoryProperties.free();
    }

    public VkPhysicalDevice getVkPhysicalDevice() { return vkPhysicalDevice; }

    public VkPhysicalDeviceMemoryProperties getVkPhysicalDeviceMemoryProperties() { return vkPhysicalDeviceMemoryProperties; }

    public int getGraphicsQueueFamilyIndex() { return graphicsQueueFamilyIndex; }
}
