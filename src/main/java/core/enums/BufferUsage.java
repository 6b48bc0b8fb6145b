/*
 * Gives names to the Vulkan 1.0 buffer usage bits. Each Vulkan constant here is a single bit, so
 * several usages can be ORed into one mask, for example a buffer that is both a transfer
 * destination and a vertex buffer.
 */
package core.enums;

import static org.lwjgl.vulkan.VK10.*;

/** Intended usage of a buffer. */
public enum BufferUsage {
    TRANSFER_SRC            (VK_BUFFER_USAGE_TRANSFER_SRC_BIT),
    TRANSFER_DST            (VK_BUFFER_USAGE_TRANSFER_DST_BIT),
    UNIFORM_TEXEL_BUFFER    (VK_BUFFER_USAGE_UNIFORM_TEXEL_BUFFER_BIT),
    STORAGE_TEXEL_BUFFER    (VK_BUFFER_USAGE_STORAGE_TEXEL_BUFFER_BIT),
    UNIFORM_BUFFER          (VK_BUFFER_USAGE_UNIFORM_BUFFER_BIT),
    STORAGE_BUFFER          (VK_BUFFER_USAGE_STORAGE_BUFFER_BIT),
    INDEX_BUFFER            (VK_BUFFER_USAGE_INDEX_BUFFER_BIT),
    VERTEX_BUFFER           (VK_BUFFER_USAGE_VERTEX_BUFFER_BIT),
    INDIRECT_BUFFER         (VK_BUFFER_USAGE_INDIRECT_BUFFER_BIT);

    /**
     * Raw Vulkan usage bit, passed as the buffer's usage.
     */
    public final int value;

    BufferUsage(int value) {
        this.value = value;
    }
}
