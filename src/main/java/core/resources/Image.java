package core.resources;

import core.Device;

import java.nio.LongBuffer;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkImageCreateInfo;
import org.lwjgl.vulkan.VkMemoryAllocateInfo;
import org.lwjgl.vulkan.VkMemoryRequirements;
import org.tinylog.Logger;

import static core.utils.VulkanUtils.chooseMemoryType;
import static core.utils.VulkanUtils.vkCheck;
import static org.lwjgl.vulkan.VK10.*;

/**
 * Represents a specialised kind of memory that holds 2D images. 2D images are often
 * stored differently than say, vertex buffers. Because 2D images describe surfaces,
 * they can be arranged more intelligently in memory instead of linearly using the
 * most efficient layout for graphics processing.
 * <p>
 * Vulkan does not load textures for you, you have to load it all from disk by
 * yourself. Textures are represented by {@link Image}. An image object is not tied
 * to a memory allocation.
 * </p>
 * <p>
 * Each image has one or more subresources, which can be either an array layer or
 * a mip level. They also have a layout, which determines how the texels are
 * arranged in memory.
 * </p>
 */
public class Image {

    /**
     * {@link Device} used to create the image.
     */
    private final Device device;

    /**
     * Image's handle.
     */
    private final long vkImage;

    /**
     * Handle of the memory block which backs the image.
     */
    private final long vkMemory;

    /**
     * {@link ImageData} the image was build upon.
     */
    private final ImageData imageData;

    /**
     * Creates a new {@link Image} instance.
     *
     * @param device    {@link Device} used to create the image.
     * @param imageData Image representation data.
     */
    public Image(Device device, ImageData imageData) {
        this.device = device;
        this.imageData = imageData;

        Logger.debug("Creating image");

        try (MemoryStack stack = MemoryStack.stackPush()) {

            // Every field comes from imageData, so its format must be set before this call, since
            // ImageData gives it no default. With a default ImageData the queue family count is 0
            // and the indices are null.
            VkImageCreateInfo createInfo = VkImageCreateInfo.calloc(stack)
                    .sType(VK_STRUCTURE_TYPE_IMAGE_CREATE_INFO)
                    .format(imageData.getFormat().value)
                    .imageType(imageData.getImageType().value)
                    .extent(ext -> {
                        ext.width(imageData.getWidth());
                        ext.height(imageData.getHeight());
                        ext.depth(imageData.getDepth());
                    })
                    .usage(imageData.getUsage())
                    .mipLevels(imageData.getMipLevels())
                    .arrayLayers(imageData.getArrayLayers())
                    .samples(imageData.getSamples().value)
                    .tiling(imageData.getTiling().value)
                    .sharingMode(imageData.getSharingMode().value)
                    .queueFamilyIndexCount(imageData.getNumberOfQueues())
                    .pQueueFamilyIndices(imageData.getQueueFamilyIndices())
                    .initialLayout(imageData.getInitialLayout().value);

            // One scratch slot is reused, so the image handle is read out before the memory
            // allocation overwrites it.
            LongBuffer lp = stack.mallocLong(1);

            vkCheck(vkCreateImage(device.getVkDevice(), createInfo, null, lp),
                    "Failed to create image");

            vkImage = lp.get(0);

            VkMemoryRequirements memoryRequirements = VkMemoryRequirements.calloc(stack);
            vkGetImageMemoryRequirements(device.getVkDevice(), vkImage, memoryRequirements);

            // Unlike DataBuffer, no memory property flags are requested here, since this class
            // never maps the image memory.
            VkMemoryAllocateInfo allocateInfo = VkMemoryAllocateInfo.calloc(stack)
                    .sType(VK_STRUCTURE_TYPE_MEMORY_ALLOCATE_INFO)
                    .allocationSize(memoryRequirements.size())
                    .memoryTypeIndex(chooseMemoryType(
                            device.getPhysicalDevice(),
                            memoryRequirements.memoryTypeBits(),
                            0)
                    );

            vkCheck(vkAllocateMemory(device.getVkDevice(), allocateInfo, null, lp),
                    "Failed to allocate memory for image");
            vkMemory = lp.get(0);

            // The image is bound at offset 0 and uses the whole allocation by itself.
            vkCheck(vkBindImageMemory(device.getVkDevice(), vkImage, vkMemory, 0),
                    "Failed to bind image to memory");
        }
    }

    /**
     * Clean image allocated resources.
     */
    public void cleanup() {
        Logger.debug("Destroying image");
        // The image is destroyed before the memory it is bound to is freed.
        vkDestroyImage(device.getVkDevice(), vkImage, null);
        vkFreeMemory(device.getVkDevice(), vkMemory, null);
    }

    public Device getDevice() {
        return device;
    }

    public long getVkImage() {
        return vkImage;
    }

    public long getVkMemory() {
        return vkMemory;
    }

    public ImageData getImageData() {
        return imageData;
    }
}
