package core.resources;

import core.enums.ImageFormat;
import core.enums.ImageLayout;
import core.enums.ImageTiling;
import core.enums.ImageType;
import core.enums.ImageUsage;
import core.enums.SampleCount;
import core.enums.SharingMode;

import java.nio.IntBuffer;

import org.lwjgl.BufferUtils;

/**
 * Holds representation data of an image.
 */
public class ImageData {

    /**
     * Bits specifying image's format.
     */
    private ImageFormat format;

    /**
     * Image's layout.
     */
    private ImageLayout layout;

    /**
     * Bits specifying image's usage.
     */
    private int usage;

    /**
     * Image's width.
     */
    private int width;

    /**
     * Image's height.
     */
    private int height;

    /**
     * Depth (1D or 2D) or 3rd (3d images) dimension of the image.
     * Usually just 1.
     *
     * @see #depth(int)
     */
    private int depth = 1;

    /**
     * Number of mip levels in the image. Usually just 1.
     * Used in mipmapping, you use multiple images with scaled
     * down versions of your main texture, and just pick the one that
     * matches your scale.
     *
     * @see #getMipLevels()
     * @see #mipLevels(int)
     */
    private int mipLevels = 1;

    /**
     * Number of array layers in the image. Usually just 1.
     * <p>
     * If this is more than 1, then you need a sampler Array, not just a sampler,
     * in the shader.
     * </p>
     *
     * @see #arrayLayers(int)
     */
    private int arrayLayers = 1;

    /**
     * Number of queue families the object will be shared across-- passed in the
     * pQueueFamily array.
     */
    private int numberOfQueues = 0;

    /**
     * Indices of each queue family the object will be shared across.
     * This ignored unless sharingMode is CONCURRENT.
     */
    private IntBuffer queueFamilyIndices = null;

    /**
     * Dimension of the image (1D, 2D or 3D). Usually just 2D.
     */
    private ImageType imageType;

    /**
     * Number of samples per pixel.
     */
    private SampleCount samples = SampleCount.COUNT_1;

    /**
     * Alignment of the pixels in memory. Optimal tiling (OPTIMAL) means
     * the GPU can move and rearrange chunks of the image pretty fast
     * for rendering efficiency. Linear tiling means raw pixels stored in
     * simple order left to right, the way we might like to use on the CPU.
     *
     * @see #tiling(ImageTiling)
     */
    private ImageTiling tiling = ImageTiling.LINEAR;

    /**
     * Sharing mode for the object (if it can be accessed from one queue
     * family or multiple).
     *
     * @see #sharingMode(SharingMode)
     */
    private SharingMode sharingMode;

    /**
     * Initial layout of the image.
     *
     * @see #initialLayout(ImageLayout)
     */
    private ImageLayout initialLayout;

    /**
     * Create a new {@link ImageData} instance.
     */
    public ImageData() {
        // Format, layout, width, height and usage get no defaults here. The format stays null and
        // the numeric fields stay 0 until their setters are called.
        imageType = ImageType.TYPE_2D;
        sharingMode = SharingMode.EXCLUSIVE;
        initialLayout = ImageLayout.UNDEFINED;
    }

    public ImageData format(ImageFormat format) {
        this.format = format;
        return this;
    }

    public ImageData layout(ImageLayout layout) {
        this.layout = layout;
        return this;
    }

    public ImageData usage(ImageUsage... usageBits) {
        // This replaces any earlier usage bits rather than adding to them, so all bits must be
        // passed in one call.
        this.usage = ImageUsage.mask(usageBits);
        return this;
    }

    public ImageData width(int width) {
        this.width = width;
        return this;
    }

    public ImageData height(int height) {
        this.height = height;
        return this;
    }

    public ImageData depth(int depth) {
        this.depth = depth;
        return this;
    }

    public ImageData mipLevels(int mipLevels) {
        this.mipLevels = mipLevels;
        return this;
    }

    public ImageData arrayLayers(int arrayLayers) {
        this.arrayLayers = arrayLayers;
        return this;
    }

    public ImageData imageType(ImageType imageType) {
        this.imageType = imageType;
        return this;
    }

    public ImageData samples(SampleCount samples) {
        this.samples = samples;
        return this;
    }

    public ImageData tiling(ImageTiling tiling) {
        this.tiling = tiling;
        return this;
    }

    public ImageData sharingMode(SharingMode sharingMode) {
        this.sharingMode = sharingMode;
        return this;
    }

    public ImageData initialLayout(ImageLayout initialLayout) {
        this.initialLayout = initialLayout;
        return this;
    }

    public ImageData queueFamilyIndices(IntBuffer queueFamilyIndices) {
        // The count and the copy cover only the elements from the source's position to its limit.
        // The put below also advances the source position to its limit.
        numberOfQueues = queueFamilyIndices.remaining();
        // The copy is handed to native code, so it must be a direct buffer
        this.queueFamilyIndices = BufferUtils.createIntBuffer(queueFamilyIndices.remaining());
        this.queueFamilyIndices.rewind();
        this.queueFamilyIndices.put(queueFamilyIndices);
        // Rewinding the copy lets native code read it from the first index.
        this.queueFamilyIndices.rewind();
        return this;
    }

    public ImageFormat getFormat() {
        return format;
    }

    public ImageLayout getLayout() {
        return layout;
    }

    public int getUsage() {
        return usage;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getDepth() {
        return depth;
    }

    public int getMipLevels() {
        return mipLevels;
    }

    public int getArrayLayers() {
        return arrayLayers;
    }

    public ImageType getImageType() {
        return imageType;
    }

    public SampleCount getSamples() {
        return samples;
    }

    public ImageTiling getTiling() {
        return tiling;
    }

    public SharingMode getSharingMode() {
        return sharingMode;
    }

    public ImageLayout getInitialLayout() {
        return initialLayout;
    }

    public int getNumberOfQueues() {
        return numberOfQueues;
    }

    /**
     * This returns the internal copy itself, not a new buffer. It is null until queueFamilyIndices
     * has been called.
     */
    public IntBuffer getQueueFamilyIndices() {
        return queueFamilyIndices;
    }
}
