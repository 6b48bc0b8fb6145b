/*
 * Holds the parameters of an image view and the subresource range it covers, set by chained
 * setters. ImageView reads them both for vkCreateImageView and for every transition barrier. With
 * no setters called it describes a 2D view of one level and one layer, starting at mip level 0 and
 * array layer 0.
 */
package core.resources;

import core.enums.ImageAspect;
import core.enums.ImageFormat;

import static org.lwjgl.vulkan.VK10.*;

public class ImageViewData {

    /**
     * Maps each view type to its Vulkan constant; ImageView passes the value field to Vulkan.
     */
    public enum ImageViewType {
        TYPE_1D(VK_IMAGE_VIEW_TYPE_1D),
        TYPE_2D(VK_IMAGE_VIEW_TYPE_2D),
        TYPE_3D(VK_IMAGE_VIEW_TYPE_3D),
        TYPE_CUBE(VK_IMAGE_VIEW_TYPE_CUBE),
        TYPE_1D_ARRAY(VK_IMAGE_VIEW_TYPE_1D_ARRAY),
        TYPE_2D_ARRAY(VK_IMAGE_VIEW_TYPE_2D_ARRAY),
        TYPE_CUBE_ARRAY(VK_IMAGE_VIEW_TYPE_CUBE_ARRAY);
        public final int value;
        ImageViewType(int value) {this.value = value;}
    }

    /**
     * Null until format is called; ImageView reads its value when creating the view, so it must be
     * set first.
     */
    private ImageFormat format;
    /**
     * Stays 0 until aspectMask is called, and the setter replaces it with ImageAspect.mask of the
     * given aspects.
     */
    private int aspectMask;
    private int baseMipLevel;
    /**
     * Initialised in its declaration, while the other range fields are set in the constructor;
     * both forms give the same default of 1.
     */
    private int levelCount = 1;
    private int baseArrayLayer;
    private int layerCount;
    private ImageViewType viewType;

    public ImageViewData() {
        baseMipLevel = 0;
        baseArrayLayer = 0;
        layerCount = 1;
        viewType = ImageViewType.TYPE_2D;
    }


    public ImageViewData aspectMask(ImageAspect... aspectMask) {
        this.aspectMask = ImageAspect.mask(aspectMask);
        return this;
    }

    public ImageViewData baseMipLevel(int baseMipLevel) {
        this.baseMipLevel = baseMipLevel;
        return this;
    }

    public ImageViewData levelCount(int levelCount) {
        this.levelCount = levelCount;
        return this;
    }

    public ImageViewData baseArrayLayer(int baseArrayLayer) {
        this.baseArrayLayer = baseArrayLayer;
        return this;
    }

    public ImageViewData layerCount(int layerCount) {
        this.layerCount = layerCount;
        return this;
    }

    public ImageViewData format(ImageFormat format) {
        this.format = format;
        return this;
    }

    public ImageViewData viewType(ImageViewType viewType) {
        this.viewType = viewType;
        return this;
    }

    public int getAspectMask() {
        return aspectMask;
    }

    public int getBaseMipLevel() {
        return baseMipLevel;
    }

    public int getLevelCount() {
        return levelCount;
    }

    public int getBaseArrayLayer() {
        return baseArrayLayer;
    }

    public int getLayerCount() {
        return layerCount;
    }

    public ImageFormat getFormat() {
        return format;
    }

    public ImageViewType getViewType() {
        return viewType;
    }
}
