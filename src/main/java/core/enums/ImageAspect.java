package core.enums;

import java.util.List;

import static org.lwjgl.vulkan.VK10.*;

/**
 * Bit mask specifying which aspects of an image are included in a view.
 * <p><br>Flags may be combined.</p>
 */
public enum ImageAspect {
    /** Specifies the color aspect. */
    COLOR           (VK_IMAGE_ASPECT_COLOR_BIT),

    /** Specifies the depth aspect. */
    DEPTH           (VK_IMAGE_ASPECT_DEPTH_BIT),

    /** Specifies the stencil aspect. */
    STENCIL         (VK_IMAGE_ASPECT_STENCIL_BIT),

    /** Specifies the metadata aspect, used for sparse resource operations. */
    METADATA        (VK_IMAGE_ASPECT_METADATA_BIT);

    /**
     * Raw Vulkan aspect bit; aspects combine with OR.
     */
    public final int value;

    ImageAspect(int value) {
        this.value = value;
    }

    /**
     * ORs the aspects; no arguments gives 0. Example: DEPTH, STENCIL gives 0x2 | 0x4 = 0x6.
     */
    public static int mask(ImageAspect... imageAspects) {
        int result = 0;
        for (ImageAspect imageAspect : imageAspects)
            result |= imageAspect.value;
        return result;
    }

    public static int mask(List<ImageAspect> imageAspectList) {
        return mask(imageAspectList.toArray(new ImageAspect[0]));
    }
}
