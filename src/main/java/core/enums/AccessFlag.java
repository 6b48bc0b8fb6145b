package core.enums;

import java.util.List;

import static org.lwjgl.vulkan.VK10.*;
import static org.lwjgl.vulkan.VK13.VK_ACCESS_NONE;

/**
 * Bitmask specifying how memory shall be accessed, and how it may be synchronized with other
 * accesses to the same memory.
 * <p><br>Flag bits can be combined.</p>
 */
public enum AccessFlag {
    /** Specifies no accesses. */
    NONE                            (VK_ACCESS_NONE),

    /** Specifies read access to indirect command data read as part of an indirect build, trace, drawing or dispatching command. Such access occurs in the VK_PIPELINE_STAGE_DRAW_INDIRECT_BIT pipeline stage. */
    INDIRECT_COMMAND_READ           (VK_ACCESS_INDIRECT_COMMAND_READ_BIT),

    /** Specifies read access to an index buffer as part of an indexed drawing command, bound by vkCmdBindIndexBuffer. Such access occurs in the VK_PIPELINE_STAGE_VERTEX_INPUT_BIT pipeline stage. */
    INDEX_READ                      (VK_ACCESS_INDEX_READ_BIT),

    /** Specifies read access to a vertex buffer as part of a drawing command, bound by vkCmdBindVertexBuffers. Such access occurs in the VK_PIPELINE_STAGE_VERTEX_INPUT_BIT pipeline stage. */
    VERTEX_ATTRIBUTE_READ           (VK_ACCESS_VERTEX_ATTRIBUTE_READ_BIT),

    /** Specifies read access to a uniform buffer in any shader pipeline stage. */
    UNIFORM_READ                    (VK_ACCESS_UNIFORM_READ_BIT),

    /** Specifies read access to an input attachment within a render pass during fragment shading. Such access occurs in the VK_PIPELINE_STAGE_FRAGMENT_SHADER_BIT pipeline stage. */
    INPUT_ATTACHMENT_READ           (VK_ACCESS_INPUT_ATTACHMENT_READ_BIT),

    /** Specifies read access to a uniform buffer, uniform texel buffer, sampled image, or storage buffer, image, or texel buffer in any shader pipeline stage. */
    SHADER_READ                     (VK_ACCESS_SHADER_READ_BIT),

    /** Specifies write access to a storage buffer, storage texel buffer, or storage image in any shader pipeline stage. */
    SHADER_WRITE                    (VK_ACCESS_SHADER_WRITE_BIT),

    /** Specifies read access to a color attachment, such as via blending, logic operations, or via certain subpass load operations. Such access occurs in the VK_PIPELINE_STAGE_COLOR_ATTACHMENT_OUTPUT_BIT pipeline stage or the VK_PIPELINE_STAGE_BLEND_BIT pipeline stage. */
    COLOR_ATTACHMENT_READ           (VK_ACCESS_COLOR_ATTACHMENT_READ_BIT),

    /** Specifies write access to a color, resolve, or depth/stencil resolve attachment during a render pass or via certain subpass load and store operations. Such access occurs in the VK_PIPELINE_STAGE_COLOR_ATTACHMENT_OUTPUT_BIT pipeline stage. */
    COLOR_ATTACHMENT_WRITE          (VK_ACCESS_COLOR_ATTACHMENT_WRITE_BIT),

    /** Specifies read access to a depth/stencil attachment, via depth or stencil operations or via certain subpass load operations. Such access occurs in the VK_PIPELINE_STAGE_EARLY_FRAGMENT_TESTS_BIT or VK_PIPELINE_STAGE_LATE_FRAGMENT_TESTS_BIT pipeline stages. */
    DEPTH_STENCIL_ATTACHMENT_READ   (VK_ACCESS_DEPTH_STENCIL_ATTACHMENT_READ_BIT),

    /** Specifies write access to a depth/stencil attachment, via depth or stencil operations or via certain subpass load and store operations. Such access occurs in the VK_PIPELINE_STAGE_EARLY_FRAGMENT_TESTS_BIT or VK_PIPELINE_STAGE_LATE_FRAGMENT_TESTS_BIT pipeline stages. */
    DEPTH_STENCIL_ATTACHMENT_WRITE  (VK_ACCESS_DEPTH_STENCIL_ATTACHMENT_WRITE_BIT),

    /** Specifies read access to an image or buffer in a copy operation. Such access occurs in the VK_PIPELINE_STAGE_ALL_TRANSFER_BIT pipeline stage. */
    TRANSFER_READ                   (VK_ACCESS_TRANSFER_READ_BIT),

    /** Specifies write access to an image or buffer in a clear or copy operation. Such access occurs in the VK_PIPELINE_STAGE_ALL_TRANSFER_BIT pipeline stage. */
    TRANSFER_WRITE                  (VK_ACCESS_TRANSFER_WRITE_BIT),

    /** Specifies read access by a host operation. Such access occurs in the VK_PIPELINE_STAGE_HOST_BIT pipeline stage. */
    HOST_READ                       (VK_ACCESS_HOST_READ_BIT),

    /** Specifies write access by a host operation. Such access occurs in the VK_PIPELINE_STAGE_HOST_BIT pipeline stage. */
    HOST_WRITE                      (VK_ACCESS_HOST_WRITE_BIT),

    /** Specifies read access to an image or buffer, that is not performed via any of the explicit memory access types above (VK_ACCESS_INDIRECT_COMMAND_READ_BIT to VK_ACCESS_HOST_WRITE_BIT). This is intended as a fallback for applications which may not appreciate these distinctions, and may perform some additional synchronization that is not required. */
    MEMORY_READ                     (VK_ACCESS_MEMORY_READ_BIT),

    /** Specifies write access to an image or buffer, that is not performed via any of the explicit memory access types above (VK_ACCESS_INDIRECT_COMMAND_READ_BIT to VK_ACCESS_HOST_WRITE_BIT). This is intended as a fallback for applications which may not appreciate these distinctions, and may perform some additional synchronization that is not required. */
    MEMORY_WRITE                    (VK_ACCESS_MEMORY_WRITE_BIT);

    /**
     * Raw Vulkan access bit. Every constant except NONE is a single distinct bit, and NONE is 0,
     * so OR-ing it in changes nothing.
     */
    public final int bit;

    AccessFlag(int bit) {
        this.bit = bit;
    }

    /**
     * ORs the given flags into one Vulkan mask. No arguments gives 0, the same as NONE, and
     * repeating a flag is harmless because OR is idempotent. A null element throws
     * NullPointerException. Example: TRANSFER_READ, TRANSFER_WRITE gives 0x800 | 0x1000 = 0x1800.
     */
    public static int mask(AccessFlag... flagBits) {
        int result = 0;
        for (AccessFlag flag : flagBits)
            result |= flag.bit;
        return result;
    }

    /**
     * Copies the list into an array and delegates to the varargs overload. An empty list gives 0,
     * and a null list throws NullPointerException.
     */
    public static int mask(List<AccessFlag> flagBits) {
        return mask(flagBits.toArray(new AccessFlag[0]));
    }
}
