/*
 * Records a buffer fill, submits it with a fence, then resets the fence and command buffer and
 * records a second fill, checking that each value reached the buffer. The first round waits on the
 * fence and the second, submitted without one, waits on the whole queue. The device, commandPool
 * and queue come from the statically imported Vulkan setup.
 */
package core.command;

import core.enums.BufferUsage;
import core.enums.CommandBufferUsage;
import core.resources.DataBuffer;
import core.synchronisation.Fence;

import org.junit.jupiter.api.Test;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

import static core.Vulkan.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.vulkan.VK10.*;

class CommandTest {

    @Test
    void recordsSubmitsResetsAndRecordsAgain() {
        // A buffer of four ints; reading at byte offset 12 checks the fourth and last int, so it
        // proves VK_WHOLE_SIZE covered the whole buffer.
        var buffer = new DataBuffer(device, 4, Integer.BYTES, BufferUsage.TRANSFER_DST, DataBuffer.FlagBits.NONE);
        var commandBuffer = new CommandBuffer(device, commandPool, true);
        var fence = new Fence(device);
        try (var stack = MemoryStack.stackPush()) {
            commandBuffer.begin(stack);
            // vkCmdFillBuffer repeats a 32-bit word, so each int reads back as exactly 0x11 and
            // not as four 0x11 bytes.
            vkCmdFillBuffer(commandBuffer.getVkCommandBuffer(), buffer.getVkBuffer(), 0, VK_WHOLE_SIZE, 0x11);
            commandBuffer.end();
            queue.submit(commandBuffer, fence);
            fence.waitIdle();
            assertEquals(VK_SUCCESS, vkGetFenceStatus(device.getVkDevice(), fence.getVkFence()));
            assertEquals(0x11, MemoryUtil.memGetInt(buffer.map() + 12));

            fence.reset();
            // After reset the fence is unsignalled again, so the second round cannot pass on the
            // first round's signal.
            assertEquals(VK_NOT_READY, vkGetFenceStatus(device.getVkDevice(), fence.getVkFence()));
            // The command buffer is reset before begin is called again, and this time it is begun
            // with ONE_TIME_SUBMIT.
            commandBuffer.reset();
            commandBuffer.begin(stack, CommandBufferUsage.ONE_TIME_SUBMIT);
            vkCmdFillBuffer(commandBuffer.getVkCommandBuffer(), buffer.getVkBuffer(), 0, VK_WHOLE_SIZE, 0x22);
            commandBuffer.end();
            // No fence is passed here, so queue.waitIdle is what makes the second fill visible
            // before the read.
            queue.submit(commandBuffer, null);
            queue.waitIdle();
            assertEquals(0x22, MemoryUtil.memGetInt(buffer.map() + 12));
        }
        fence.cleanup();
        commandBuffer.cleanup();
        buffer.cleanup();
    }
}
