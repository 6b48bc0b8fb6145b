package core.presentation;

import core.Device;
import core.Surface;
import core.command.Queue;
import core.enums.ColorSpace;
import core.enums.CompositeAlpha;
import core.enums.ImageAspect;
import core.enums.ImageFormat;
import core.enums.ImageUsage;
import core.enums.PresentMode;
import core.enums.SharingMode;
import core.enums.SurfaceTransform;
import core.resources.ImageView;
import core.resources.ImageViewData;
import core.synchronisation.Semaphore;

import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.util.Arrays;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.KHRSurface;
import org.lwjgl.vulkan.KHRSwapchain;
import org.lwjgl.vulkan.VkExtent2D;
import org.lwjgl.vulkan.VkPresentInfoKHR;
import org.lwjgl.vulkan.VkSurfaceCapabilitiesKHR;
import org.lwjgl.vulkan.VkSurfaceFormatKHR;
import org.lwjgl.vulkan.VkSwapchainCreateInfoKHR;
import org.tinylog.Logger;

import static core.utils.VulkanUtils.vkCheck;
import static org.lwjgl.vulkan.VK10.VK_NULL_HANDLE;
import static org.lwjgl.vulkan.VK10.VK_SUCCESS;
import static org.lwjgl.vulkan.VK10.vkDeviceWaitIdle;

/**
 * Provides a means to acquire and present images for display.
 */
public class SwapChain {

    /**
     * Reference to the {@link Surface} used with the swap chain.
     */
    private final Surface surface;

    /**
     * {@link Device} used to create the swap chain.
     */
    private final Device device;

    /**
     * Number of images used by the swap chain.
     */
    private final int numberOfImages;

    /**
     * Handle of the swap chain.
     */
    private final long vkSwapChain;

    /**
     * {@link ImageView}s for the swap chain images.
     */
    private final ImageView[] imageViews;

    /**
     * Swap chain extent.
     */
    private final VkExtent2D extent;

    /**
     * Indicate that this swap chain is out of date, and essentially
     * unusable, hence must be recreated.
     */
    private boolean outOfDate;

    /**
     * Index of the current image.
     */
    private int currentImageIndex;

    /**
     * Creates a new {@link SwapChain} instance with a default configuration.
     *
     * @param device Reference to the {@link Device} which will be used.
     * @param surface Reference to the {@link Surface} used to create the swap chain.
     * @param requestedImageCount The requested number of images. This value is clamped
     * to the device's supported range.
     * @param width Width in pixels to use for the swap chain extent.
     * @param height Height in pixels to use for the swap chain extent.
     * @param presentMode Vulkan specifier indicating the type of swap chain used.
     * @param imageUsage Usage type of the underlying images.
     */
    public SwapChain(Device device, Surface surface, int requestedImageCount,
                     int width, int height, PresentMode presentMode, ImageUsage imageUsage) {
        // The short form fixes an sRGB RGBA8 format with the non-linear sRGB colour space, one
        // array layer, exclusive sharing with no queue family list, the identity transform, opaque
        // alpha and clipping on. Only the image count, extent, present mode and usage vary.
        this(device, surface, requestedImageCount, ImageFormat.R8G8B8A8_SRGB,
                ColorSpace.SRGB_NONLINEAR_KHR, width, height, 1,
                SharingMode.EXCLUSIVE, 0, null,
                SurfaceTransform.IDENTITY, CompositeAlpha.OPAQUE,
                presentMode, true, imageUsage);
    }

    /**
     * Creates a new {@link SwapChain} instance.
     *
     * @param device                {@link Device} used to create the swap chain.
     * @param surface               Reference to the {@link Surface} which will
     *                              be 'attached' to the swap chain.
     * @param requestedImageCount   The requested number of images. This value
     *                              is clamped to the device's supported range.
     * @param requestedFormat       Requested image's format.
     * @param requestedColorSpace   Requested type of colour space.
     * @param width                 Extent width.
     * @param height                Extent height.
     * @param numberOfArrayLayers   Number of view layers in each image.
     * @param sharingMode           {@link SharingMode} of the image.
     * @param numberOfQueues        Number of queue families of the queues
     *                              which will be used in the image.
     * @param queueFamilyIndices    Provides the indices of the array of queue
     *                              families using the image (in case the image
     *                              is simultaneously used by multiple queue
     *                              types). This value depends on the value of
     *                              the sharing mode.
     * @param desiredTransform      Requested transform of the image view.
     * @param compositeAlpha        Specifies composite alpha function.
     * @param presentMode           Specifies present mode for the swap chain.
     * @param clipped               Indicates whether GPU could be will ignore
     *                              the pixels of the rendering framebuffers
     *                              that are obscured by other windows or
     *                              usually out of view.
     * @param imageUsage            Denotes the image usage inside the shader.
     */
    public SwapChain(
            Device device, Surface surface, int requestedImageCount,
            ImageFormat requestedFormat, ColorSpace requestedColorSpace,
            int width, int height, int numberOfArrayLayers, SharingMode sharingMode,
            int numberOfQueues, IntBuffer queueFamilyIndices,
            SurfaceTransform desiredTransform, CompositeAlpha compositeAlpha,
            PresentMode presentMode, boolean clipped, ImageUsage imageUsage) {
        this.surface = surface;
        this.device = device;
        // The flag starts clear and is only ever set later, by nextImage or present, when the
        // driver reports the chain out of date. Once set it stays set, and the chain has to be
        // replaced by a new instance.
        outOfDate = false;

        Logger.debug("Creating SwapChain");

        // Every native struct allocated from this stack is released when the block ends, so none
        // of them may be kept after the constructor returns.
        try (MemoryStack stack = MemoryStack.stackPush()) {

            VkSurfaceCapabilitiesKHR surfaceCapabilities = VkSurfaceCapabilitiesKHR.calloc(stack);
            vkCheck(KHRSurface.vkGetPhysicalDeviceSurfaceCapabilitiesKHR(
                            device.getPhysicalDevice().getVkPhysicalDevice(), surface.getVkSurface(), surfaceCapabilities),
                    "Failed to get device surface capabilities");

            // Both the image count and the extent depend on the capabilities queried above, so
            // that query must come first.
            int minImageCount = evaluateNumberOfImages(surfaceCapabilities, requestedImageCount);
            Logger.debug("Requested {} images, using at least {} images", requestedImageCount, minImageCount);

            extent = calculateExtent(width, height, surfaceCapabilities);
            Logger.debug("Extent {} {}", extent.width(), extent.height());

            // Formats are enumerated in two calls. The first, with a null array, only fills in the
            // count, and the second fills an array of that size.
            IntBuffer pFormatCount = stack.mallocInt(1);
            vkCheck(KHRSurface.vkGetPhysicalDeviceSurfaceFormatsKHR(
                            device.getPhysicalDevice().getVkPhysicalDevice(),
                            surface.getVkSurface(), pFormatCount, null),
                    "Failed to get device surface formats");
            Logger.debug("Found {} surface formats", pFormatCount.get(0));

            VkSurfaceFormatKHR.Buffer surfaceFormats = VkSurfaceFormatKHR.calloc(pFormatCount.get(0), stack);
            vkCheck(KHRSurface.vkGetPhysicalDeviceSurfaceFormatsKHR(
                            device.getPhysicalDevice().getVkPhysicalDevice(), surface.getVkSurface(), pFormatCount, surfaceFormats),
                    "Failed to get device surface formats");
            int format = -1;
            int colorSpace = -1;
            // Scanning continues after a match. Since every match stores the same requested pair,
            // a later match changes nothing.
            for (VkSurfaceFormatKHR sf : surfaceFormats) {
                if (sf.format() == requestedFormat.value &&
                        sf.colorSpace() == requestedColorSpace.value) {
                    format = requestedFormat.value;
                    colorSpace = requestedColorSpace.value;
                }
            }

            // When the requested pair is not offered, the first reported format and colour space
            // are used instead. The surface must therefore report at least one format.
            if (format == -1 || colorSpace == -1) {
                format = surfaceFormats.get(0).format();
                colorSpace = surfaceFormats.get(0).colorSpace();
            }
            Logger.debug("Requested format {}, using format {}", requestedFormat, format);
            Logger.debug("Requested color space {}, using color space {}", requestedColorSpace, colorSpace);

            // minImageCount is only a lower bound, so the driver may create more images than
            // requested.
            VkSwapchainCreateInfoKHR createInfo =
                    VkSwapchainCreateInfoKHR.calloc(stack)
                            .sType(KHRSwapchain.VK_STRUCTURE_TYPE_SWAPCHAIN_CREATE_INFO_KHR)
                            .surface(surface.getVkSurface())
                            .minImageCount(minImageCount)
                            .imageFormat(format)
                            .imageColorSpace(colorSpace)
                            .imageExtent(extent)
                            .imageArrayLayers(numberOfArrayLayers)
                            .imageUsage(imageUsage.bit)
                            .imageSharingMode(sharingMode.value)
                            .queueFamilyIndexCount(numberOfQueues)
                            .pQueueFamilyIndices(queueFamilyIndices)
                            .preTransform(desiredTransform.value)
                            .compositeAlpha(compositeAlpha.value)
                            .presentMode(presentMode.value)
                            .clipped(clipped);

            LongBuffer pSwapChain = stack.mallocLong(1);
            vkCheck(KHRSwapchain.vkCreateSwapchainKHR(device.getVkDevice(), createInfo, null, pSwapChain),
                    "Failed to create SwapChain");
            vkSwapChain = pSwapChain.get(0);
            // This holds until the first successful nextImage call replaces it.
            currentImageIndex = 0;

            // Images are enumerated with the same count-then-fill pattern. The driver may report
            // more than minImageCount, and every image it reports gets a view.
            IntBuffer pNumberImages = stack.mallocInt(1);
            vkCheck(KHRSwapchain.vkGetSwapchainImagesKHR(device.getVkDevice(), vkSwapChain, pNumberImages, null),
                    "Failed to enumerate SwapChain images");
            numberOfImages = pNumberImages.get(0);
            Logger.debug("SwapChain has {} images", numberOfImages);
            LongBuffer pImages = stack.callocLong(pNumberImages.get(0));
            vkCheck(KHRSwapchain.vkGetSwapchainImagesKHR(
                            device.getVkDevice(), vkSwapChain, pNumberImages, pImages),
                    "Failed to get SwapChain images");
            imageViews = new ImageView[numberOfImages];

            // One view description is shared by every image, since they all have the chosen
            // format. It uses the format actually selected, which may differ from the requested
            // one.
            ImageViewData imageViewData = new ImageViewData()
                    .aspectMask(ImageAspect.COLOR)
                    .format(ImageFormat.get(format));

            // The images belong to the swap chain and are never freed individually; this object
            // owns only the views created over them.
            for (int i = 0; i < numberOfImages; i++)
                imageViews[i] = new ImageView(device, pImages.get(i), imageViewData);
        }
    }

    /**
     * Evaluates the requested number of images for the swap chain.
     *
     * @param surfCapabilities       Struct containing details of the surface capabilities.
     * @param requestedImages        The requested number of images.
     * @return The evaluated, final image count.
     */
    private int evaluateNumberOfImages(VkSurfaceCapabilitiesKHR surfCapabilities, int requestedImages) {
        int maxNumberOfImages = surfCapabilities.maxImageCount();
        int minNumberOfImages = surfCapabilities.minImageCount();

        if (maxNumberOfImages == 0) // if maxNumberOfImages = 0 then no limit
            return Math.max(minNumberOfImages, requestedImages);
        // For example, with min 2 and max 3, a request of 1 gives 2 and a request of 5 gives 3.
        // With max 0, a request of 8 gives 8 and a request of 1 still gives 2.
        return Math.min(Math.max(minNumberOfImages, requestedImages), maxNumberOfImages);
    }

    /**
     * Gets the next image to render to.
     *
     * @param presentCompleteSemaphore A handle of a semaphore to be signaled once the image is actually
     *                                 available. Cannot be {@code VK_NULL_HANDLE}.
     */
    public void nextImage(Semaphore presentCompleteSemaphore) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer index = stack.mallocInt(1);
            // A timeout of ~0L, all bits set, waits without limit. No fence is passed, so the
            // semaphore is the only signal that the image is ready.
            int result = KHRSwapchain.vkAcquireNextImageKHR(
                    device.getVkDevice(), vkSwapChain, ~0L,
                    presentCompleteSemaphore.getVkSemaphore(),
                    VK_NULL_HANDLE, index);

            // When the chain is out of date, only the flag is set and currentImageIndex keeps its
            // previous value, so callers must check isOutOfDate before rendering. A suboptimal
            // result is accepted like success.
            if (result == KHRSwapchain.VK_ERROR_OUT_OF_DATE_KHR) {
                outOfDate = true;
                return;
            }
            else if (result != KHRSwapchain.VK_SUBOPTIMAL_KHR && result != VK_SUCCESS)
                throw new RuntimeException("Failed to acquire image: " + result);

            // An index with no image view is never stored. Every image the driver made has a view,
            // so an index at or above numberOfImages does not come.
            if (index.get(0) >= numberOfImages) {
                nextImage(presentCompleteSemaphore);
                return;
            }
            currentImageIndex = index.get(0);
        }
    }

    /**
     * Queues an image to be presented.
     *
     * @param presentQueue                 an object to access {@link Queue}.
     * @param renderCompleteSemaphore      an object to access {@link Semaphore} indicating image's
     *                                     rendering has been finished and it its now ready to be presented to the
     *                                     screen.
     */
    public void present(Queue presentQueue, Semaphore renderCompleteSemaphore) {
        try (MemoryStack stack = MemoryStack.stackPush()) {

            // This presents the image from the last successful nextImage call, after waiting on
            // the render semaphore.
            VkPresentInfoKHR presentInfo = VkPresentInfoKHR.calloc(stack)
                    .sType(KHRSwapchain.VK_STRUCTURE_TYPE_PRESENT_INFO_KHR)
                    .swapchainCount(1)
                    .pSwapchains(stack.longs(vkSwapChain))
                    .pImageIndices(stack.ints(currentImageIndex))
                    .pWaitSemaphores(stack.longs(renderCompleteSemaphore.getVkSemaphore()));

            int result = KHRSwapchain.vkQueuePresentKHR(presentQueue.getVkQueue(), presentInfo);
            // Results are handled as in nextImage: out of date only sets the flag, suboptimal
            // counts as success, and anything else throws.
            if (result == KHRSwapchain.VK_ERROR_OUT_OF_DATE_KHR) {
                outOfDate = true;
                return;
            }
            else if (result != KHRSwapchain.VK_SUBOPTIMAL_KHR && result != VK_SUCCESS)
                throw new RuntimeException("Failed to acquire image: " + result);
        }
    }

    /**
     * Calculates the extent of the swap chain images.
     *
     * @param width            Requested image width.
     * @param height           Requested image height.
     * @param capabilities     Struct containing details of the surface capabilities.
     * @return Swap chain extent width and height (in pixels).
     */
    private VkExtent2D calculateExtent(int width, int height, VkSurfaceCapabilitiesKHR capabilities) {

        // The result is allocated outside any MemoryStack because the constructor keeps it in the
        // extent field after its stack frame is popped. cleanup frees it.
        VkExtent2D result = VkExtent2D.calloc();

        // Current extent will be (MAX_VALUE, MAX_VALUE) on some systems,
        // indicating that the width and height of the image will be whatever specified.
        if (capabilities.currentExtent().width() == 0xFFFFFFFF) {
            // As a Java int the literal 0xFFFFFFFF is -1, the same bits width() returns for the
            // special value, so the comparison holds. Each dimension is clamped to the surface
            // range: a width of 5000 with max 4096 and min 1 gives 4096, and a width of 0 gives 1.
            VkExtent2D maxExtent = capabilities.maxImageExtent();
            VkExtent2D minExtent = capabilities.minImageExtent();
            result.set(Math.max(Math.min(width, maxExtent.width()), minExtent.width()),
                       Math.max(Math.min(height, maxExtent.height()), minExtent.height()));
        }
        else result.set(capabilities.currentExtent());

        return result;
    }

    /**
     * Cleans all resources used by the swap chain.
     */
    public void cleanup() {
        // Waiting for the device to go idle ensures no queued work still uses the views or images
        // being destroyed.
        vkDeviceWaitIdle(device.getVkDevice());
        Logger.debug("Destroying SwapChain");
        // Views go first because they refer to the swap chain images, which are released together
        // with the swap chain itself.
        Arrays.stream(imageViews).forEach(ImageView::cleanup);
        KHRSwapchain.vkDestroySwapchainKHR(device.getVkDevice(), vkSwapChain, null);
        extent.free();
    }

    public Surface getSurface() {
        return surface;
    }

    public Device getDevice() {
        return device;
    }

    public int getNumberOfImages() {
        return numberOfImages;
    }

    public long getVkSwapChain() {
        return vkSwapChain;
    }

    public ImageView[] getImageViews() {
        return imageViews;
    }

    public int getCurrentImageIndex() {
        return currentImageIndex;
    }

    public boolean isOutOfDate() {
        return outOfDate;
    }

    public VkExtent2D getExtent() {
        return extent;
    }
}
