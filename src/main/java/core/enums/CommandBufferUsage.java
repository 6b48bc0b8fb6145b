package core.enums;

import java.util.List;

import static org.lwjgl.vulkan.VK10.*;

/**
 * Command buffer usage options.
 * <p>They can be combined together.</p>
 */
public enum CommandBufferUsage {
    /** Specifies that each recording of the command buffer will only be submitted once, and the command buffer will be reset and recorded again between each submission. */
    ONE_TIME_SUBMIT             (VK_COMMAND_BUFFER_USAGE_ONE_TIME_SUBMIT_BIT),

    /** Specifies that a secondary command buffer is considered to be entirely inside a render pass. If this is a primary command buffer, then this bit is ignored. */
    RENDER_PASS_CONTINUE        (VK_COMMAND_BUFFER_USAGE_RENDER_PASS_CONTINUE_BIT),

    /** Specifies that a command buffer can be resubmitted to any queue of the same queue family while it is in the pending state. */
    SIMULTANEOUS_USE            (VK_COMMAND_BUFFER_USAGE_SIMULTANEOUS_USE_BIT);

    /**
     * Raw Vulkan usage bit. Each constant is a distinct single bit, so constants can be combined
     * with OR.
     */
    public final int value;

    CommandBufferUsage(int value) {
        this.value = value;
    }

    /**
     * ORs the usage bits. No arguments gives 0. Example: ONE_TIME_SUBMIT, SIMULTANEOUS_USE gives
     * 0x1 | 0x4 = 0x5.
     */
    public static int mask(CommandBufferUsage... flagBits) {
        int result = 0;
        for (CommandBufferUsage flag : flagBits)
            result |= flag.value;
        return result;
    }

    /**
     * Same as the varargs overload; an empty list gives 0.
     */
    public static int mask(List<CommandBufferUsage> flagBits) {
        return mask(flagBits.toArray(new CommandBufferUsage[0]));
    }
}
