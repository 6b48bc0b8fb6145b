/*
 * Fetches one existing device queue by family and index, then submits command buffers to it,
 * optionally tied to semaphores and a fence. The family and index must be among those requested
 * when the device was created, since vkGetDeviceQueue only returns queues that already exist. Each
 * submit call builds its VkSubmitInfo on a fresh MemoryStack frame, and the structs are freed when
 * the call returns.
 */
package core.command;

import core.Device;
import core.enums.PipelineStage;
import core.synchronisation.Fence;
import core.synchronisation.Semaphore;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkQueue;
import org.lwjgl.vulkan.VkSubmitInfo;
import org.tinylog.Logger;

import static core.utils.VulkanUtils.vkCheck;
import static org.lwjgl.vulkan.VK10.*;

public class Queue {

    private final Device device;

    private final VkQueue vkQueue;

    private final int queueFamilyIndex;

    private final int queueIndex;

    public Queue(Device device, int queueFamilyIndex, int  queueIndex) {
        this.device = device;
        this.queueIndex = queueIndex;
        this.queueFamilyIndex = queueFamilyIndex;
        Logger.debug("Creating queue");
        try (var stack = MemoryStack.stackPush()) {
            PointerBuffer pQueue = stack.mallocPointer(1);
            // vkGetDeviceQueue returns no result code, so there is nothing to pass to vkCheck
            // here.
            vkGetDeviceQueue(device.getVkDevice(), queueFamilyIndex, queueIndex, pQueue);
            vkQueue = new VkQueue(pQueue.get(0), device.getVkDevice());
        }
    }

    /**
     * This overload has no semaphores, so ordering against other submissions relies on the fence
     * or on waitIdle.
     */
    public void submit(CommandBuffer commandBuffer, Fence fence) {
        try (var stack = MemoryStack.stackPush()) {
            VkSubmitInfo submitInfo = VkSubmitInfo.calloc(stack)
                    .sType(VK_STRUCTURE_TYPE_SUBMIT_INFO)
                    .pCommandBuffers(stack.pointers(commandBuffer.getVkCommandBuffer()));
            // A null fence becomes VK_NULL_HANDLE, in which case nothing is signaled on completion
            // and the caller cannot wait for this submission by fence.
            vkCheck(vkQueueSubmit(vkQueue, submitInfo, fence == null ? VK_NULL_HANDLE : fence.getVkFence()),
                    "Failed to submit commands to queue");
        }
    }

    /**
     * Submits one command buffer that waits on waitSemaphore at waitStage before that stage runs,
     * and signals signalSemaphore when it completes, as a frame between nextImage and present does.
     */
    public void submit(CommandBuffer commandBuffer, Semaphore waitSemaphore, PipelineStage waitStage,
                       Semaphore signalSemaphore, Fence fence) {
        try (var stack = MemoryStack.stackPush()) {
            // pWaitSemaphores does not set waitSemaphoreCount, so it is set here.
            VkSubmitInfo submitInfo = VkSubmitInfo.calloc(stack)
                    .sType(VK_STRUCTURE_TYPE_SUBMIT_INFO)
                    .waitSemaphoreCount(1)
                    .pWaitSemaphores(stack.longs(waitSemaphore.getVkSemaphore()))
                    .pWaitDstStageMask(stack.ints(waitStage.bit))
                    .pCommandBuffers(stack.pointers(commandBuffer.getVkCommandBuffer()))
                    .pSignalSemaphores(stack.longs(signalSemaphore.getVkSemaphore()));
            // The fence, when given, is signaled after the command buffer finishes and the signal
            // semaphore has been signaled, so waiting on it tells the host that the frame's work
            // is complete.
            vkCheck(vkQueueSubmit(vkQueue, submitInfo, fence == null ? VK_NULL_HANDLE : fence.getVkFence()),
                    "Failed to submit commands to queue");
        }
    }

    /**
     * Blocks the calling thread until all work submitted to this queue has finished, which is the
     * usual step before destroying resources that the work uses.
     */
    public void waitIdle() {
        vkQueueWaitIdle(vkQueue);
    }

    public Device getDevice() { return device; }

    public VkQueue getVkQueue() { return vkQueue; }

    public int getQueueFamilyIndex() { return queueFamilyIndex; }

    public int getQueueIndex() { return queueIndex; }

}
