/*
 * Describes an execution and memory dependency between two subpasses as a fluent builder. Stage
 * and access masks are built by OR-ing enum bits, and the subpasses are kept as objects.
 * RenderPass later turns them into list indices and sets the by-region flag when frameBufferLocal
 * is true.
 */
package core.presentation;

import core.enums.AccessFlag;
import core.enums.PipelineStage;

public class SubpassDependency {

    /**
     * Both stay null until set, and RenderPass maps a null side to index -1.
     */
    private Subpass srcSubpass;
    private Subpass dstSubpass;

    private int srcStageMask;
    private int dstStageMask;

    private int srcAccessMask;
    private int dstAccessMask;

    private boolean frameBufferLocal;

    public SubpassDependency srcSubpass(Subpass subpass) {
        this.srcSubpass = subpass;
        return this;
    }

    public SubpassDependency dstSubpass(Subpass subpass) {
        this.dstSubpass = subpass;
        return this;
    }

    public SubpassDependency srcStageMask(PipelineStage... stageBits) {
        int srcStageMask = 0;
        for (PipelineStage stageBit : stageBits) {
            // For example, two stages with bits 0x1 and 0x8 give a mask of 0x9, and no arguments
            // give 0.
            srcStageMask |= stageBit.bit;
        }

        // Each call replaces the previous mask rather than adding to it.
        this.srcStageMask = srcStageMask;
        return this;
    }

    public SubpassDependency dstStageMask(PipelineStage... stageBits) {
        int dstStageMask = 0;
        for (PipelineStage stageBit : stageBits) {
            dstStageMask |= stageBit.bit;
        }

        this.dstStageMask = dstStageMask;
        return this;
    }

    public SubpassDependency srcAccessMask(AccessFlag... accessBits) {
        int srcAccessMask = 0;
        for (AccessFlag accessBit : accessBits) {
            // Access bits combine the same way, and a repeated flag has no extra effect because
            // OR-ing a bit twice leaves it unchanged.
            srcAccessMask |= accessBit.bit;
        }

        this.srcAccessMask = srcAccessMask;
        return this;
    }

    public SubpassDependency dstAccessMask(AccessFlag... accessBits) {
        int dstAccessMask = 0;
        for (AccessFlag accessBit : accessBits) {
            dstAccessMask |= accessBit.bit;
        }

        this.dstAccessMask = dstAccessMask;
        return this;
    }

    /**
     * When true, the dependency holds per framebuffer region rather than for the whole image.
     */
    public SubpassDependency frameBufferLocal(boolean frameBufferLocal) {
        this.frameBufferLocal = frameBufferLocal;
        return this;
    }

    public Subpass getSrcSubpass() {
        return this.srcSubpass;
    }

    public Subpass getDstSubpass() {
        return this.dstSubpass;
    }

    public int getSrcStageMask() {
        return this.srcStageMask;
    }

    public int getDstStageMask() {
        return this.dstStageMask;
    }

    public int getSrcAccessMask() {
        return this.srcAccessMask;
    }

    public int getDstAccessMask() {
        return this.dstAccessMask;
    }

    public boolean isFrameBufferLocal() {
        return this.frameBufferLocal;
    }
}
