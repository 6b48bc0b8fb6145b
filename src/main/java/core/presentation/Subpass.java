/*
 * Collects the attachments one subpass reads, writes, resolves and preserves, each with the layout
 * it has during the subpass, for RenderPass to turn into attachment references. The add methods
 * create their collection on first use and return this for chaining. Collections that are never
 * touched stay null, which RenderPass treats as no references of that kind.
 */
package core.presentation;

import core.enums.ImageLayout;
import core.enums.PipelineBindPoint;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Subpass {

    /**
     * Counts add calls for input, colour, resolve and preserve attachments, but not the
     * depth/stencil one. RenderPass skips a subpass's references when this is zero and no
     * depth/stencil attachment is set.
     */
    private int numberOfAttachmentReferences;

    private final PipelineBindPoint pipelineBindPoint;

    private Map<Attachment, ImageLayout> inputAttachments;
    private Map<Attachment, ImageLayout> colorAttachments;
    private Map<Attachment, ImageLayout> resolveAttachments;
    private List<Attachment> preserveAttachments;
    private Attachment depthStencilAttachment;
    private ImageLayout depthStencilLayout;

    public Subpass(PipelineBindPoint pipelineBindPoint) {
        this.numberOfAttachmentReferences = 0;
        this.pipelineBindPoint = pipelineBindPoint;
    }

    /**
     * Keyed by Attachment identity, in the order of the add calls. The layout is the one the image
     * has during this subpass.
     */
    public Subpass addInputAttachment(Attachment attachment, ImageLayout layout) {
        if (this.inputAttachments == null) {
            this.inputAttachments = new LinkedHashMap<>();
        }

        this.inputAttachments.put(attachment, layout);
        // Adding the same Attachment twice replaces its layout yet still raises the count.
        this.numberOfAttachmentReferences++;

        return this;
    }

    public Subpass addColorAttachment(Attachment attachment, ImageLayout layout) {
        if (this.colorAttachments == null) {
            this.colorAttachments = new LinkedHashMap<>();
        }

        // Entry order sets each colour reference's position, which resolve entries are paired with
        // by position.
        this.colorAttachments.put(attachment, layout);
        this.numberOfAttachmentReferences++;

        return this;
    }

    public Subpass setDepthStencilAttachment(Attachment attachment, ImageLayout layout) {
        // A later call replaces the earlier attachment, so only one depth/stencil attachment is
        // kept.
        this.depthStencilAttachment = attachment;
        this.depthStencilLayout = layout;

        return this;
    }

    public Subpass addResolveAttachment(Attachment attachment, ImageLayout layout) {
        if (this.resolveAttachments == null) {
            this.resolveAttachments = new LinkedHashMap<>();
        }

        // Position k here resolves colour attachment k, so resolves should be added in colour
        // order.
        this.resolveAttachments.put(attachment, layout);
        this.numberOfAttachmentReferences++;

        return this;
    }

    public Subpass addPreserveAttachment(Attachment attachment) {
        if (this.preserveAttachments == null) {
            this.preserveAttachments = new ArrayList<>();
        }

        // This is a list rather than a map because preserved attachments carry no layout;
        // duplicates are kept.
        this.preserveAttachments.add(attachment);
        this.numberOfAttachmentReferences++;

        return this;
    }

    public Map<Attachment, ImageLayout> getInputAttachments() {
        return this.inputAttachments;
    }

    public Map<Attachment, ImageLayout> getColorAttachments() {
        return this.colorAttachments;
    }

    public Map<Attachment, ImageLayout> getResolveAttachments() {
        return this.resolveAttachments;
    }

    public List<Attachment> getPreserveAttachments() {
        return this.preserveAttachments;
    }

    public Attachment getDepthStencilAttachment() {
        return this.depthStencilAttachment;
    }

    public ImageLayout getDepthStencilLayout() {
        return this.depthStencilLayout;
    }

    public int getNumberOfAttachmentReferences() {
        return this.numberOfAttachmentReferences;
    }

    public PipelineBindPoint getPipelineBindPoint() {
        return this.pipelineBindPoint;
    }
}
