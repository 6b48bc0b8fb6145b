/*
 * Opens a 320x240 window, builds a swap chain that asks for one image and a 5000x5000 extent, and
 * checks that both were clamped to the surface's limits and that the first reported surface format
 * was used. It then presents four cleared frames. In each frame the acquire signals
 * imageAvailable, the submit waits on it and signals renderFinished and a fence, and present waits
 * on renderFinished. The fence wait comes before the fence and the single command buffer are reset
 * for the next frame.
 */
package core.presentation;

import core.Surface;
import core.command.CommandBuffer;
import core.enums.AccessFlag;
import core.enums.ImageFormat;
import core.enums.ImageLayout;
import core.enums.ImageUsage;
import core.enums.PipelineBindPoint;
import core.enums.PipelineStage;
import core.enums.PresentMode;
import core.enums.SampleCount;
import core.synchronisation.Fence;
import core.synchronisation.Semaphore;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkSurfaceCapabilitiesKHR;
import org.lwjgl.vulkan.VkSurfaceFormatKHR;

import static core.Vulkan.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.glfw.GLFW.glfwDestroyWindow;
import static org.lwjgl.vulkan.KHRSurface.*;

class SwapChainTest {

    @Test
    @Timeout(120)
    void presentsClearedFramesOnASurfaceClampedSwapChain() {
        long window = window(320, 240);
        var surface = new Surface(instance, window);
        // One image and a huge extent: both are clamped to what the surface allows.
        var swapChain = new SwapChain(device, surface, 1, 5000, 5000, PresentMode.FIFO, ImageUsage.COLOR_ATTACHMENT);
        try (var stack = MemoryStack.stackPush()) {
            var capabilities = VkSurfaceCapabilitiesKHR.calloc(stack);
            vkGetPhysicalDeviceSurfaceCapabilitiesKHR(physicalDevice.getVkPhysicalDevice(), surface.getVkSurface(), capabilities);
            // A request for one image is raised to the surface's minimum image count.
            assertEquals(capabilities.minImageCount(), swapChain.getNumberOfImages());
            // The requested 5000x5000 comes down to the window's 320x240.
            assertEquals(320, swapChain.getExtent().width());
            assertEquals(240, swapChain.getExtent().height());

            // lavapipe's X11 surface offers no R8G8B8A8_SRGB, so the first reported format is used.
            var formats = VkSurfaceFormatKHR.calloc(1, stack);
            // The count of 1 asks for only the first format the surface reports.
            vkGetPhysicalDeviceSurfaceFormatsKHR(physicalDevice.getVkPhysicalDevice(), surface.getVkSurface(), stack.ints(1), formats);
            ImageFormat format = swapChain.getImageViews()[0].getImageViewData().getFormat();
            assertEquals(formats.get(0).format(), format.value);

            // Cleared on load and left in PRESENT_SRC_KHR, so the image can be presented right
            // after the pass with no extra transition.
            var color = new Attachment(format, SampleCount.COUNT_1, Attachment.LoadOp.CLEAR, Attachment.StoreOp.STORE,
                    ImageLayout.UNDEFINED, ImageLayout.PRESENT_SRC_KHR);
            var subpass = new Subpass(PipelineBindPoint.GRAPHICS).addColorAttachment(color, ImageLayout.COLOR_ATTACHMENT_OPTIMAL);
            // This waits at COLOR_ATTACHMENT_OUTPUT, the same stage where the submit waits on
            // imageAvailable, so the pass's writes come after the image is acquired.
            var dependency = new SubpassDependency().dstSubpass(subpass)
                    .srcStageMask(PipelineStage.COLOR_ATTACHMENT_OUTPUT).dstStageMask(PipelineStage.COLOR_ATTACHMENT_OUTPUT)
                    .dstAccessMask(AccessFlag.COLOR_ATTACHMENT_WRITE);
            var renderPass = new RenderPass(device, List.of(color), Arrays.asList(subpass), List.of(dependency));
            // One framebuffer per swap chain image, chosen each frame by the acquired index.
            var frameBuffers = new FrameBuffer[swapChain.getNumberOfImages()];
            for (int i = 0; i < frameBuffers.length; i++)
                frameBuffers[i] = new FrameBuffer(device, renderPass, swapChain.getImageViews()[i], 320, 240, 1);

            var imageAvailable = new Semaphore(device);
            var renderFinished = new Semaphore(device);
            var fence = new Fence(device);
            var commandBuffer = new CommandBuffer(device, commandPool, true);
            // Four frames, at least as many as the clamped image count in this setup, so the loop
            // acquires images more than once.
            for (int frame = 0; frame < 4; frame++) {
                // Signals imageAvailable once the image is free and records its index for
                // getCurrentImageIndex.
                swapChain.nextImage(imageAvailable);
                commandBuffer.begin(stack);
                renderPass.begin(stack, commandBuffer, frameBuffers[swapChain.getCurrentImageIndex()], 320, 240);
                renderPass.end(commandBuffer);
                commandBuffer.end();
                // The submit waits on imageAvailable at colour output, then signals renderFinished
                // for present and the fence for the host.
                queue.submit(commandBuffer, imageAvailable, PipelineStage.COLOR_ATTACHMENT_OUTPUT, renderFinished, fence);
                swapChain.present(queue, renderFinished);
                // The fence must signal before the fence and command buffer are reset, since the
                // buffer may still be executing until then.
                fence.waitIdle();
                fence.reset();
                commandBuffer.reset();
                // The window is never resized, so the swap chain must stay current through every
                // frame.
                assertFalse(swapChain.isOutOfDate());
            }

            commandBuffer.cleanup();
            fence.cleanup();
            renderFinished.cleanup();
            imageAvailable.cleanup();
            for (FrameBuffer frameBuffer : frameBuffers)
                frameBuffer.cleanup();
            renderPass.cleanup();
        }
        swapChain.cleanup();
        surface.cleanup();
        glfwDestroyWindow(window);
    }
}
