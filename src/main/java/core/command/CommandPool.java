/*
 * Creates one Vulkan command pool for a queue family, with creation flags built from the FlagBits
 * values passed in. CommandBuffer objects allocate from this pool, and those buffers may only be
 * submitted to queues of the same family. The flags and family index are kept only so that getters
 * can report them after creation.
 */
package core.command;

import core.Device;

import java.nio.LongBuffer;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkCommandPoolCreateInfo;
import org.tinylog.Logger;

import static core.utils.VulkanUtils.vkCheck;
import static org.lwjgl.vulkan.VK10.*;

public class CommandPool {

    private final Device device;

    private final long vkCommandPool;

    private final int flags;

    private final int queueFamilyIndex;

    /**
     * Each constant carries the matching Vulkan bit so that several can be ORed into one flags
     * mask.
     */
    public enum FlagBits {
        TRANSIENT(VK_COMMAND_POOL_CREATE_TRANSIENT_BIT),
        RESET_COMMAND_BUFFER(VK_COMMAND_POOL_CREATE_RESET_COMMAND_BUFFER_BIT);
        public final int bit;
        FlagBits(int bit) { this.bit = bit; }
    }

    public CommandPool(Device device, int queueFamilyIndex, FlagBits... flagBits) {
        this.device = device;
        int flags = 0;
        // Passing TRANSIENT and RESET_COMMAND_BUFFER gives both bits, and passing none gives 0, a
        // plain pool.
        for (FlagBits flag : flagBits)
            flags |= flag.bit;
        this.flags = flags;
        this.queueFamilyIndex = queueFamilyIndex;
        Logger.debug("Creating command pool");
        try (var stack = MemoryStack.stackPush()) {
            VkCommandPoolCreateInfo createInfo = VkCommandPoolCreateInfo.calloc(stack)
                    .sType(VK_STRUCTURE_TYPE_COMMAND_POOL_CREATE_INFO)
                    .flags(flags)
                    .queueFamilyIndex(queueFamilyIndex);
            LongBuffer pCommandPool = stack.mallocLong(1);
            vkCheck(vkCreateCommandPool(device.getVkDevice(), createInfo, null, pCommandPool),
                    "Failed to create command pool");
            vkCommandPool = pCommandPool.get(0);
        }
    }

    /**
     * Destroying the pool also frees every command buffer allocated from it, so CommandBuffer
     * cleanup has to run before this.
     */
    public void cleanup() {
        Logger.debug("Destroying command pool");
        vkDestroyCommandPool(device.getVkDevice(), vkCommandPool, null);
    }

    public Device getDevice() { return device; }

    public long getVkCommandPool() { return vkCommandPool; }

    public int getFlags() { return flags; }

    public int getQueueFamilyIndex() { return queueFamilyIndex; }

}
