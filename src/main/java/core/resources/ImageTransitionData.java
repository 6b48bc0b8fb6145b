/*
 * Collects the settings of one image layout transition through chained setters, each of which
 * returns this. ImageView.recordImageTransition reads them back through the getters and copies
 * them into a VkImageMemoryBarrier and a vkCmdPipelineBarrier call. Each mask setter replaces the
 * earlier mask rather than adding to it.
 */
package core.resources;

import core.enums.AccessFlag;
import core.enums.ImageLayout;
import core.enums.PipelineStage;

import static org.lwjgl.vulkan.VK10.VK_QUEUE_FAMILY_IGNORED;

public class ImageTransitionData {

    /**
     * Both stage masks stay 0 until their setters are called, and they become the source and
     * destination stage arguments of the barrier.
     */
    private int srcStageMask, dstStageMask;
    private int srcAccessMask = 0, dstAccessMask = 0;
    /**
     * Defaults to UNDEFINED, so unless it is set the barrier treats the image's earlier contents
     * as not needing to be kept.
     */
    private ImageLayout oldLayout = ImageLayout.UNDEFINED;
    /**
     * Has no default and stays null until newLayout is called; recordImageTransition reads its
     * value, so it must be set before recording.
     */
    private ImageLayout newLayout;
    /**
     * VK_QUEUE_FAMILY_IGNORED on both sides means the barrier transfers no queue family ownership.
     */
    private int srcQueueFamilyIndex = VK_QUEUE_FAMILY_IGNORED, dstQueueFamilyIndex = VK_QUEUE_FAMILY_IGNORED;
    /**
     * When true the barrier is recorded with VK_DEPENDENCY_BY_REGION_BIT, otherwise with no
     * dependency flags.
     */
    private boolean framebufferLocal = false;

    public ImageTransitionData() {
    }



    public ImageTransitionData srcStageMask(PipelineStage... flagBits) {
        srcStageMask = PipelineStage.mask(flagBits);
        return this;
    }

    public ImageTransitionData dstStageMask(PipelineStage... flagBits) {
        dstStageMask = PipelineStage.mask(flagBits);
        return this;
    }

    public ImageTransitionData srcAccessMask(AccessFlag... accessFlagBits) {
        srcAccessMask = AccessFlag.mask(accessFlagBits);
        return this;
    }

    public ImageTransitionData dstAccessMask(AccessFlag... accessFlagBits) {
        dstAccessMask = AccessFlag.mask(accessFlagBits);
        return this;
    }

    public ImageTransitionData oldLayout(ImageLayout oldLayout) {
        this.oldLayout = oldLayout;
        return this;
    }

    public ImageTransitionData newLayout(ImageLayout newLayout) {
        this.newLayout = newLayout;
        return this;
    }

    public ImageTransitionData srcQueueFamilyIndex(int srcQueueFamilyIndex) {
        this.srcQueueFamilyIndex = srcQueueFamilyIndex;
        return this;
    }

    public ImageTransitionData dstQueueFamilyIndex(int dstQueueFamilyIndex) {
        this.dstQueueFamilyIndex = dstQueueFamilyIndex;
        return this;
    }

    public ImageTransitionData framebufferLocal(boolean framebufferLocal) {
        this.framebufferLocal = framebufferLocal;
        return this;
    }

    public int getSrcAccessMask() {
        return srcAccessMask;
    }

    public int getDstAccessMask() {
        return dstAccessMask;
    }

    public ImageLayout getOldLayout() {
        return oldLayout;
    }

    public ImageLayout getNewLayout() {
        return newLayout;
    }

    public int getSrcQueueFamilyIndex() {
        return srcQueueFamilyIndex;
    }

    public int getDstQueueFamilyIndex() {
        return dstQueueFamilyIndex;
    }

    public int getSrcStageMask() {
        return srcStageMask;
    }

    public int getDstStageMask() {
        return dstStageMask;
    }

    public boolean isFramebufferLocal() {
        return framebufferLocal;
    }
}
