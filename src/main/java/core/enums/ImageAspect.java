package core.enums;

import java.util.List;

/**
 * Bit mask specifying which aspects of an image are included in a view.
 * <p><br>Flags may be combined.</p>
 */
public enum ImageAspect {
    /** Specifies the color aspect. */
    COLOR           (0x00000001),

    /** Specifies the depth aspect. */
    DEPTH           (0x00000002),

    /** Specifies the stencil aspect. */
    STENCIL         (0x00000004),

    /** Specifies the metadata aspect, used for sparse resource operations. */
    METADATA        (0x00000008);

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
