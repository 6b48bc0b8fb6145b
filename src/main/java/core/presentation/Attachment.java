/*
 * Describes one render pass attachment as an immutable set of image format, sample count, load and
 * store operations, and the layouts the image starts and ends in. RenderPass copies each enum's
 * value field into a Vulkan attachment description. Subpass and SubpassDependency refer to
 * attachments by object, and RenderPass turns those objects into list positions.
 */
package core.presentation;

import core.enums.ImageFormat;
import core.enums.ImageLayout;
import core.enums.SampleCount;

import org.lwjgl.vulkan.VK10;

/**
 * Equality is left to Object, so an attachment is matched by identity whenever subpasses and
 * render passes look it up.
 */
public class Attachment {

    private final ImageFormat format;
    private final SampleCount sampleCount;
    private final LoadOp loadOp;
    private final StoreOp storeOp;
    private final ImageLayout initialLayout;
    private final ImageLayout finalLayout;

    public enum LoadOp {

        LOAD(VK10.VK_ATTACHMENT_LOAD_OP_LOAD),
        CLEAR(VK10.VK_ATTACHMENT_LOAD_OP_CLEAR),
        DONT_CARE(VK10.VK_ATTACHMENT_LOAD_OP_DONT_CARE);

        /**
         * Holds the raw Vulkan constant that RenderPass writes into the attachment description.
         */
        public final int value;

        LoadOp(int value) {
            this.value = value;
        }
    }

    public enum StoreOp {

        STORE(VK10.VK_ATTACHMENT_STORE_OP_STORE),
        DONT_CARE(VK10.VK_ATTACHMENT_STORE_OP_DONT_CARE);

        public final int value;

        StoreOp(int value) {
            this.value = value;
        }
    }

    public Attachment(
            ImageFormat format,
            SampleCount sampleCount,
            LoadOp loadOp,
            StoreOp storeOp,
            ImageLayout initialLayout,
            ImageLayout finalLayout
    ) {
        this.format = format;
        this.sampleCount = sampleCount;
        this.loadOp = loadOp;
        this.storeOp = storeOp;
        this.initialLayout = initialLayout;
        this.finalLayout = finalLayout;
    }

    public ImageFormat getFormat() {
        return this.format;
    }

    public SampleCount getSampleCount() {
        return this.sampleCount;
    }

    public LoadOp getLoadOp() {
        return this.loadOp;
    }

    public StoreOp getStoreOp() {
        return this.storeOp;
    }

    public ImageLayout getInitialLayout() {
        return this.initialLayout;
    }

    public ImageLayout getFinalLayout() {
        return this.finalLayout;
    }
}
