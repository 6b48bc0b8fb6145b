/*
 * Tests an image's full transfer path on the device. A 4x2 RGBA image is moved to the
 * transfer-destination layout, cleared to one color, moved to the transfer-source layout and
 * copied into a host buffer, all within one Vulkan.run recording. The two layout changes go
 * through the ImageView, while the clear is recorded with the raw command. The pixels are read
 * only after run returns.
 */
package core.resources;

import core.Vulkan;
import core.enums.AccessFlag;
import core.enums.ImageAspect;
import core.enums.ImageFormat;
import core.enums.ImageLayout;
import core.enums.ImageTiling;
import core.enums.ImageUsage;
import core.enums.PipelineStage;

import org.junit.jupiter.api.Test;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkClearColorValue;
import org.lwjgl.vulkan.VkImageSubresourceRange;

import static core.Vulkan.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.vulkan.VK10.*;

class ImageTest {

    @Test
    void transitionsClearsAndCopiesAnImage() {
        var image = new Image(device, new ImageData()
                .format(ImageFormat.R8G8B8A8_UNORM)
                .usage(ImageUsage.TRANSFER_SRC, ImageUsage.TRANSFER_DST, ImageUsage.SAMPLED)
                .width(4)
                .height(2)
                .tiling(ImageTiling.OPTIMAL));
        var view = new ImageView(device, image.getVkImage(),
                new ImageViewData().aspectMask(ImageAspect.COLOR).format(ImageFormat.R8G8B8A8_UNORM));
        var pixels = pixelBuffer(4, 2);
        Vulkan.run(commandBuffer -> {
            // The clear needs the transfer-destination layout, and nothing earlier touches the
            // image, so this barrier waits only on top-of-pipe.
            view.recordImageTransition(commandBuffer, new ImageTransitionData()
                    .srcStageMask(PipelineStage.TOP_OF_PIPE)
                    .dstStageMask(PipelineStage.TRANSFER)
                    .dstAccessMask(AccessFlag.TRANSFER_WRITE)
                    .newLayout(ImageLayout.TRANSFER_DST_OPTIMAL));
            try (var stack = MemoryStack.stackPush()) {
                var color = VkClearColorValue.calloc(stack).float32(0, 1f).float32(1, 0.5f).float32(2, 0f).float32(3, 1f);
                // calloc zeroes the base mip level and base array layer, so the range covers level
                // 0, layer 0 only.
                var range = VkImageSubresourceRange.calloc(1, stack);
                range.get(0).aspectMask(VK_IMAGE_ASPECT_COLOR_BIT).levelCount(1).layerCount(1);
                vkCmdClearColorImage(commandBuffer.getVkCommandBuffer(), image.getVkImage(),
                        VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL, color, range);
            }
            // Makes the clear's write visible to the copy's read and switches the image to the
            // layout the copy reads from.
            view.recordImageTransition(commandBuffer, new ImageTransitionData()
                    .srcStageMask(PipelineStage.TRANSFER)
                    .dstStageMask(PipelineStage.TRANSFER)
                    .srcAccessMask(AccessFlag.TRANSFER_WRITE)
                    .dstAccessMask(AccessFlag.TRANSFER_READ)
                    .oldLayout(ImageLayout.TRANSFER_DST_OPTIMAL)
                    .newLayout(ImageLayout.TRANSFER_SRC_OPTIMAL));
            recordCopy(commandBuffer, image.getVkImage(), pixels, 4, 2);
        });
        // Opposite corners (0,0) and (3,1) both hold the clear color in 8-bit UNORM, where 1.0
        // becomes 0xFF and 0.5 rounds to 0x80.
        assertEquals(0xFF80_00FF, pixel(pixels, 4, 0, 0));
        assertEquals(0xFF80_00FF, pixel(pixels, 4, 3, 1));
        pixels.cleanup();
        // The view is released before the image it refers to.
        view.cleanup();
        image.cleanup();
    }
}
