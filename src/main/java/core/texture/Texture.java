/*
 * Loads an image file into a GPU texture and caches it by path. The private constructor decodes
 * the file to RGBA bytes, copies them into a staging buffer and creates the Image and ImageView.
 * The pixels reach the image only after recordTextureTransition is recorded into a command buffer
 * and that buffer has executed. cleanup releases the view, the image and the staging buffer.
 */
package core.texture;

import core.Device;
import core.command.CommandBuffer;
import core.enums.AccessFlag;
import core.enums.BufferUsage;
import core.enums.ImageAspect;
import core.enums.ImageFormat;
import core.enums.ImageLayout;
import core.enums.ImageType;
import core.enums.ImageUsage;
import core.enums.PipelineStage;
import core.resources.DataBuffer;
import core.resources.Image;
import core.resources.ImageData;
import core.resources.ImageTransitionData;
import core.resources.ImageView;
import core.resources.ImageViewData;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;

import org.lwjgl.stb.STBImage;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkBufferImageCopy;
import org.tinylog.Logger;

public class Texture {

    /**
     * Keyed by path only: a later load with the same path but another device, format or aspect
     * list returns the first texture unchanged.
     */
    private static final Map<String, Texture> loadedTextures = new HashMap<>();

    @Getter
    private final String filePath;

    @Getter
    private final int width, height, numberOfChannels;

    @Getter
    private final Image image;

    @Getter
    private final ImageView imageView;

    @Getter
    private final DataBuffer stageBuffer;

    private Texture(String filePath, Device device, ImageFormat format, ImageAspect... imageAspects) {
        if(!new File(filePath).exists())
            throw new RuntimeException("Invalid path for texture: " + filePath);

        // This flag is global to STB, so every later stbi_load in the process also flips, putting
        // the picture's bottom row first in memory.
        STBImage.stbi_set_flip_vertically_on_load(true);
        Logger.debug("Loading texture {}", filePath);

        this.filePath = filePath;

        // Load image and create buffer that will be mapped to the image
        int[] pWidth = new int[1];
        int[] pHeight = new int[1];
        int[] pChannels = new int[1];

        // STBI_rgb_alpha forces four bytes per pixel, but pChannels still receives the file's own
        // channel count, so numberOfChannels can be 3 while the buffer holds 4.
        ByteBuffer imageBytes = STBImage.stbi_load(filePath, pWidth, pHeight, pChannels, STBImage.STBI_rgb_alpha);

        if(imageBytes == null) {
            throw new RuntimeException("Failed to load image with path " + filePath + ": " + STBImage.stbi_failure_reason());
        }

        imageBytes.rewind();

        // Create a stage buffer to copy data from CPU to GPU with a transfer operation
        stageBuffer = new DataBuffer(device, imageBytes.remaining(), 1, BufferUsage.TRANSFER_SRC, DataBuffer.FlagBits.NONE);
        // The staging buffer is sized to the decoded byte count, width x height x 4; a 256 x 256
        // image needs 262144 bytes.
        long memoryPointer = stageBuffer.map();
        ByteBuffer imageStagingBuffer = MemoryUtil.memByteBuffer(memoryPointer, imageBytes.remaining());
        imageStagingBuffer.put(imageBytes);
        imageStagingBuffer.flip();
        stageBuffer.unmap();
        // put moved imageBytes to its end; rewinding makes the address LWJGL passes to free the
        // start of the allocation again.
        STBImage.stbi_image_free(imageBytes.rewind());

        this.width = pWidth[0];
        this.height = pHeight[0];
        this.numberOfChannels = pChannels[0];

        // Create the texture image
        ImageData imageData = new ImageData()
                .format(format)
                .layout(ImageLayout.TRANSFER_DST_OPTIMAL)
                .usage(ImageUsage.TRANSFER_DST, ImageUsage.SAMPLED)
                .width(width)
                .height(height)
                .imageType(ImageType.TYPE_2D);

        // The copy command passes this stored layout as its destination layout, so it has to equal
        // the layout the first transition moves the image to.
        image = new Image(device, imageData);

        ImageViewData imageViewData = new ImageViewData()
                .aspectMask(imageAspects)
                .format(format);

        imageView = new ImageView(device, image.getVkImage(), imageViewData);
    }

    /**
     * Records three steps in order: a transition to TRANSFER_DST_OPTIMAL, the copy from the
     * staging buffer, and a transition to SHADER_READ_ONLY_OPTIMAL. The copy needs the first
     * layout and fragment-shader reads need the last. The staging buffer must outlive the command
     * buffer's execution.
     */
    public void recordTextureTransition(CommandBuffer commandBuffer) {
        // Transitions the image to be used as a transfer destination
        ImageTransitionData transitionData = new ImageTransitionData()
                .srcStageMask(PipelineStage.TOP_OF_PIPE)
                .dstStageMask(PipelineStage.TRANSFER)
                .dstAccessMask(AccessFlag.TRANSFER_WRITE)
                .oldLayout(ImageLayout.UNDEFINED)
                .newLayout(ImageLayout.TRANSFER_DST_OPTIMAL);

        // Starting from UNDEFINED lets the driver discard earlier contents, which is harmless
        // because the copy overwrites the whole extent.
        imageView.recordImageTransition(commandBuffer, transitionData);

        // Copies the data from the stage buffer to the image
        try(MemoryStack stack = MemoryStack.stackPush()) {
            VkBufferImageCopy.Buffer regions = VkBufferImageCopy.calloc(1, stack);

            // A row length and image height of 0 mean the buffer is tightly packed to the copy
            // extent. That fits the constructor's RGBA bytes when the format uses four bytes per
            // texel.
            regions.get(0)
                    .bufferOffset(0)
                    .bufferRowLength(0)
                    .bufferImageHeight(0)
                    .imageSubresource(subresource -> subresource
                            .aspectMask(imageView.getImageViewData().getAspectMask())
                            .mipLevel(imageView.getImageViewData().getBaseMipLevel())
                            .baseArrayLayer(imageView.getImageViewData().getBaseArrayLayer())
                            .layerCount(image.getImageData().getArrayLayers())
                    )
                    .imageOffset(offset -> offset.set(0, 0, 0))
                    .imageExtent(extent -> extent
                            .set(width, height, image.getImageData().getDepth())
                    );

            VK10.vkCmdCopyBufferToImage(commandBuffer.getVkCommandBuffer(),
                    stageBuffer.getVkBuffer(), image.getVkImage(),
                    image.getImageData().getLayout().value, regions);
        }

        // Transition the image to be used in the fragment shader
        transitionData = new ImageTransitionData()
                .srcStageMask(PipelineStage.TRANSFER)
                .dstStageMask(PipelineStage.FRAGMENT_SHADER)
                .srcAccessMask(AccessFlag.TRANSFER_WRITE)
                .dstAccessMask(AccessFlag.SHADER_READ)
                .oldLayout(ImageLayout.TRANSFER_DST_OPTIMAL)
                .newLayout(ImageLayout.SHADER_READ_ONLY_OPTIMAL);

        imageView.recordImageTransition(commandBuffer, transitionData);
    }

    /**
     * Returns the cached texture when present; otherwise it constructs, stores and returns a new
     * one, so each path is decoded at most once.
     */
    public static Texture load(String filePath, Device device, ImageFormat format, ImageAspect... imageAspects) {
        Texture result = loadedTextures.get(filePath);

        if(result == null) {
            result = new Texture(filePath, device, format, imageAspects);
            loadedTextures.put(filePath, result);
        }

        return result;
    }

    /**
     * The view is destroyed before the image it was created on.
     */
    public void cleanup() {
        Logger.debug("Destroying texture");
        imageView.cleanup();
        image.cleanup();
        stageBuffer.cleanup();
    }

    public static Map<String, Texture> getLoadedTextures() {
        return loadedTextures;
    }
}
