package core.enums;

import static org.lwjgl.vulkan.KHRSurface.*;

/** Presentation mode supported for a surface */
public enum PresentMode {
    /** The presentation engine does not wait for a vertical blanking period to update the current image, meaning this mode may result in visible tearing. No internal queuing of presentation requests is needed, as the requests are applied immediately. */
    IMMEDIATE               (VK_PRESENT_MODE_IMMEDIATE_KHR),

    /** The presentation engine waits for the next vertical blanking period to update the current image. Tearing cannot be observed. An internal single-entry queue is used to hold pending presentation requests only. If the queue is full when a new presentation request is received, the new request replaces the existing entry, and any images associated with the prior entry become available for reuse by the application. One request is removed from the queue and processed during each vertical blanking period in which the queue is non-empty. */
    MAILBOX                 (VK_PRESENT_MODE_MAILBOX_KHR),

    /** The presentation engine waits for the next vertical blanking period to update the current image. Tearing cannot be observed. An internal queue is used to hold pending presentation requests. New requests are appended to the end of the queue. One request is removed from the beginning of the queue and processed during each vertical blanking period in which the queue is non-empty. */
    FIFO                    (VK_PRESENT_MODE_FIFO_KHR),

    /** The presentation engine generally waits for the next vertical blanking period to update the current image. If a vertical blanking period has already passed since the last update of the current image then the presentation engine does not wait for another vertical blanking period for the update, meaning this mode may result in visible tearing in this case. This mode is useful for reducing visual stutter with an application that will mostly present a new image before the next vertical blanking period, but may occasionally be late, and present a new image just after the next vertical blanking period. An internal queue is used to hold pending presentation requests. New requests are appended to the end of the queue. One request is removed from the beginning of the queue and processed during or after each vertical blanking period in which the queue is non-empty. This is almost identical to VK_PRESENT_MODE_FIFO_KHR with the only difference being that it is tearable. */
    FIFO_RELAXED            (VK_PRESENT_MODE_FIFO_RELAXED_KHR);

    /**
     * Enumerated code, not a bit flag, so modes cannot be combined. A surface reports its
     * supported modes as a list of these codes, and one of them is chosen. FIFO is the only mode
     * Vulkan requires every implementation to support, which makes it the fallback when MAILBOX or
     * IMMEDIATE is absent.
     */
    public final int value;

    /**
     * Each value must equal the matching VkPresentModeKHR code, or Vulkan would receive the wrong
     * mode.
     */
    PresentMode(int value) {
        this.value = value;
    }
}
