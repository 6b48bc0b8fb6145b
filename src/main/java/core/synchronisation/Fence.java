package core.synchronisation;

import core.Device;
import core.utils.VulkanUtils;

import java.nio.LongBuffer;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkFenceCreateInfo;
import org.tinylog.Logger;

/**
 * The Fence class wraps a Vulkan fence object, which is a synchronization primitive that can be used
 * to coordinate access to a resource in a command buffer.
 * Fences can be waited on with vkWaitForFences, and can be reset with vkResetFences. They can be used to
 * check if a command buffer has completed execution, for example.
 */
public class Fence {
    private final Device device;
    private final long vkFence;

    /**
     * Constructor of the class.
     *
     * @param device the device used by the fence
     */
    public Fence(Device device) {
        this.device = device;
        Logger.debug("Creating Fence");
        try(MemoryStack stack = MemoryStack.stackPush()) {
            // No flags are set, so the fence starts unsignaled; waitIdle before any submission
            // signals it never returns.
            VkFenceCreateInfo createInfo = VkFenceCreateInfo.calloc(stack)
                    .sType(VK10.VK_STRUCTURE_TYPE_FENCE_CREATE_INFO);

            LongBuffer pFence = stack.mallocLong(1);

            VulkanUtils.vkCheck(VK10.vkCreateFence(device.getVkDevice(), createInfo, null, pFence), "Failed to create Fence");

            vkFence = pFence.get(0);
        }
    }

    /**
     * Cleanup and destroy the Vulkan resource used by this object.
     */
    public void cleanup() {
        Logger.debug("Destroying fence");
        VK10.vkDestroyFence(device.getVkDevice(), vkFence, null);
    }

    /**
     * Reset the fence to its default state (unsignaled).
     */
    public void reset() {
        try(MemoryStack stack = MemoryStack.stackPush()) {
            // Vulkan forbids resetting a fence still used by a pending queue submission, so reset
            // only after waiting on it.
            VK10.vkResetFences(device.getVkDevice(), stack.longs(vkFence));
        }
    }

    /**
     * Waits for an idle state of the fence. Blocks the execution of the program until the fence is signaled.
     */
    public void waitIdle() {
        try(MemoryStack stack = MemoryStack.stackPush()) {
            // The all-ones timeout is the largest unsigned 64-bit value, so the wait has no time
            // limit. waitAll has no effect with a single fence.
            VK10.vkWaitForFences(device.getVkDevice(), stack.longs(vkFence), true, 0xFFFFFFFFFFFFFFFFL);
        }
    }

    public Device getDevice() {
        return device;
    }

    public long getVkFence() {
        return vkFence;
    }
}
