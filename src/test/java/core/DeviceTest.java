/*
 * An end-to-end check on a real Vulkan driver. It builds the same chain as the example up to a
 * fence, confirms that the chosen queue family reports graphics support, then submits an empty
 * command buffer and asserts that the fence ends signalled. Objects are torn down in reverse order
 * at the end, so a failed assertion skips that teardown.
 */
package core;

import core.command.CommandBuffer;
import core.command.CommandPool;
import core.command.Queue;
import core.synchronisation.Fence;

import org.junit.jupiter.api.Test;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkQueueFamilyProperties;

import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.vulkan.VK10.*;

class DeviceTest {

    @Test
    void opensADeviceAndRunsAnEmptyCommandBuffer() {
        var instance = new Instance();
        var physicalDevice = new PhysicalDevice(instance);
        var device = new Device(physicalDevice);
        int family = physicalDevice.getGraphicsQueueFamilyIndex();
        var queue = new Queue(device, family, 0);
        var pool = new CommandPool(device, family);
        var commandBuffer = new CommandBuffer(device, pool, true);
        var fence = new Fence(device);
        try (var stack = MemoryStack.stackPush()) {
            // Only family + 1 entries are requested, since Vulkan fills at most the count passed
            // in; the chosen family is then the last one read.
            var families = VkQueueFamilyProperties.malloc(family + 1, stack);
            vkGetPhysicalDeviceQueueFamilyProperties(physicalDevice.getVkPhysicalDevice(), stack.ints(family + 1), families);
            assertNotEquals(0, families.get(family).queueFlags() & VK_QUEUE_GRAPHICS_BIT);

            commandBuffer.begin(stack);
            commandBuffer.end();
            queue.submit(commandBuffer, fence);
            fence.waitIdle();
            // vkGetFenceStatus returns VK_SUCCESS only when the fence is signalled, which proves
            // the submitted work completed.
            assertEquals(VK_SUCCESS, vkGetFenceStatus(device.getVkDevice(), fence.getVkFence()));
        }
        fence.cleanup();
        pool.cleanup();
        device.cleanup();
        physicalDevice.cleanup();
        instance.cleanup();
    }
}
