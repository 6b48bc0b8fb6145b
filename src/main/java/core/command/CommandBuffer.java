/*
 * Allocates one primary or secondary Vulkan command buffer from a CommandPool and wraps the begin,
 * end, reset and free calls on it. A buffer goes through begin, then recording through other
 * classes, then end, before it is submitted to a Queue. It keeps the pool it came from because
 * freeing needs the same pool, so cleanup must run before that pool's cleanup.
 */
package core.command;

import core.Device;
import core.enums.CommandBufferUsage;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkCommandBufferAllocateInfo;
import org.lwjgl.vulkan.VkCommandBufferBeginInfo;
import org.tinylog.Logger;

import static core.utils.VulkanUtils.vkCheck;
import static org.lwjgl.vulkan.VK10.*;

public class CommandBuffer {

    private final Device device;

    private final CommandPool commandPool;

    private final VkCommandBuffer vkCommandBuffer;

    /**
     * The primary flag picks the level: primary buffers are submitted to queues, and secondary
     * ones can only be executed from a primary buffer.
     */
    public CommandBuffer(Device device, CommandPool commandPool, boolean primary) {
        this.device = device;
        this.commandPool = commandPool;
        Logger.debug("Creating command buffer");
        try (MemoryStack stack = MemoryStack.stackPush()) {
            var allocateInfo = VkCommandBufferAllocateInfo.calloc(stack)
                    .sType(VK_STRUCTURE_TYPE_COMMAND_BUFFER_ALLOCATE_INFO)
                    .commandPool(commandPool.getVkCommandPool())
                    .level(primary ? VK_COMMAND_BUFFER_LEVEL_PRIMARY : VK_COMMAND_BUFFER_LEVEL_SECONDARY)
                    .commandBufferCount(1);
            var pCommandBuffer = stack.mallocPointer(1);
            vkCheck(vkAllocateCommandBuffers(device.getVkDevice(), allocateInfo, pCommandBuffer),
                    "Failed to allocate command buffer");
            // The LWJGL wrapper is built with the device so the command functions recorded through
            // it resolve against that device.
            vkCommandBuffer = new VkCommandBuffer(pCommandBuffer.get(0), device.getVkDevice());
        }
    }

    /**
     * Flags stay zero, so the buffer may be submitted repeatedly and is not limited to one render
     * pass continuation.
     */
    public void begin(MemoryStack stack) {
        VkCommandBufferBeginInfo beginInfo = VkCommandBufferBeginInfo.calloc(stack)
                .sType(VK_STRUCTURE_TYPE_COMMAND_BUFFER_BEGIN_INFO);
        vkCheck(vkBeginCommandBuffer(vkCommandBuffer, beginInfo), "Failed to begin command buffer");
    }

    /**
     * The usages are combined by CommandBufferUsage.mask into the begin flags.
     */
    public void begin(MemoryStack stack, CommandBufferUsage... usages) {
        VkCommandBufferBeginInfo beginInfo = VkCommandBufferBeginInfo.calloc(stack)
                .sType(VK_STRUCTURE_TYPE_COMMAND_BUFFER_BEGIN_INFO)
                .flags(CommandBufferUsage.mask(usages));
        vkCheck(vkBeginCommandBuffer(vkCommandBuffer, beginInfo), "Failed to begin command buffer");
    }

    public void end() {
        vkCheck(vkEndCommandBuffer(vkCommandBuffer), "Failed to end command buffer");
    }

    /**
     * Vulkan allows resetting a single buffer only when its pool was created with
     * RESET_COMMAND_BUFFER, and the buffer must not be pending execution.
     */
    public void reset() {
        vkCheck(vkResetCommandBuffer(vkCommandBuffer, 0), "Failed to reset CommandBuffer");
    }

    public void cleanup() {
        Logger.debug("Destroying command buffer");
        vkFreeCommandBuffers(device.getVkDevice(), commandPool.getVkCommandPool(), vkCommandBuffer);
    }

    public Device getDevice() { return device; }

    public CommandPool getCommandPool() { return commandPool; }

    public VkCommandBuffer getVkCommandBuffer() { return vkCommandBuffer; }
}
