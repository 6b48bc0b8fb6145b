package core.resources;

import core.Device;
import core.enums.BufferUsage;
import core.enums.SharingMode;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;

import org.joml.Matrix4f;
import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.vulkan.VkBufferCreateInfo;
import org.lwjgl.vulkan.VkMemoryAllocateInfo;
import org.lwjgl.vulkan.VkMemoryRequirements;
import org.tinylog.Logger;

import static core.utils.VulkanUtils.chooseMemoryType;
import static core.utils.VulkanUtils.vkCheck;
import static org.lwjgl.vulkan.VK10.*;

/**
 * Represents a region of memory located on the device (the GPU) that will be used to store
 * some type of data (vertices, normal, colours, etc) and access it later.
 * <p>
 * The {@link DataBuffer} as a resource will be backed by a block of device's memory.
 * The size of {@link DataBuffer} must of course be set on {@code DataBuffer}
 * creation (must know how much data - size wise - we need to store).
 * </p>
 * <p>
 * Since resources are backed by a device allocation they cannot be transferred from
 * one {@code Device} to the other, nor without manual intervention can they be read
 * from or written to the {@code Host}.
 * </p>
 * <p>
 * Conversely, we can use a {@code DataBuffer} our selves and feed it with any data
 * we wish, but that does require for the 'raw' memory to be mapped and therefore
 * available for the CPU to write data to.
 * </p>
 */
public class DataBuffer {

    /**
     * Specifies additional parameters of the {@link DataBuffer}.
     * <p>
     * To transfer data around the buffer should generally be created
     * with {@code TRANSFER_SRC} or {@code TRANSFER_DST} usage flags.
     * </p>
     */
    public enum FlagBits {
        /**
         * Does not add any flags.
         */
        NONE(0),

        /**
         * The buffer will be backed by sparse memory binding.
         */
        SPARSE_BINDING(VK_BUFFER_CREATE_SPARSE_BINDING_BIT),

        /**
         * The buffer can be partially backed by sparse memory binding.
         */
        SPARSE_RESIDENCY(VK_BUFFER_CREATE_SPARSE_RESIDENCY_BIT),

        /**
         * The buffer will incorporate alias.
         */
        SPARSE_ALIASED(VK_BUFFER_CREATE_SPARSE_ALIASED_BIT);

        /**
         * Value of this enum entry.
         */
        public final int bit;

        /**
         * Create a new {@code FlagBits} instance.
         *
         * @param bit Value of the enum.
         */
        FlagBits(int bit) {
            this.bit = bit;
        }
    }

    /**
     * {@link Device} used to create the data buffer.
     */
    private final Device device;

    /**
     * Data buffer's handle.
     */
    private final long vkBuffer;

    /**
     * Handle of the memory block which backs the buffer.
     */
    private final long vkMemory;

    /**
     * Size of the required backed memory block.
     */
    private final long allocationSize;

    /**
     * Holds the pointer to the mapped region of memory.
     */
    private final PointerBuffer hostPointerBuffer;

    /**
     * A pointer to the {@code Host} system's memory.
     */
    private long hostPointer;

    /**
     * Creates a new {@link DataBuffer} instance.
     * <p>
     * Note that an exclusive {@link SharingMode} sharing mode will be used.
     * </p>
     *
     * @param device        {@link Device} used to create the data buffer.
     * @param dataLength    Number of elements in the buffer.
     * @param elementSize   Size in bytes of each element of the buffer.
     * @param usage         Specifies how the data will be used for.
     * @param flagBits      Extra parameters.
     */
    public DataBuffer(
            Device device,
            int dataLength, int elementSize,
            BufferUsage usage,
            FlagBits flagBits) {
        this(device, dataLength, elementSize, usage, flagBits, SharingMode.EXCLUSIVE, null);
    }

    /**
     * Creates a new {@link DataBuffer} instance.
     *
     * @param device                {@link Device} used to create the data buffer.
     * @param dataLength            Number of elements in the buffer.
     * @param elementSize           Size in bytes of each element of the buffer.
     * @param usage                 Specifies how the data will be used for.
     * @param flagBits              Extra parameters.
     * @param sharingMode           Specifies the sharing mode for the data buffer.
     * @param queueFamilyIndices    Specifies the queue families the data buffer can
     *                              be used with.
     */
    public DataBuffer(
            Device device,
            int dataLength, int elementSize,
            BufferUsage usage,
            FlagBits flagBits,
            SharingMode sharingMode,
            int[] queueFamilyIndices) {
        this.device = device;
        // Zero means unmapped. map and unmap use this field as their only record of the mapping
        // state.
        hostPointer = 0;
        // This is allocated off-heap rather than on a stack because map reuses it for the life of
        // the buffer. cleanup frees it.
        hostPointerBuffer = MemoryUtil.memAllocPointer(1);

        Logger.debug("Creating data buffer");

        try (MemoryStack stack = MemoryStack.stackPush()) {
            // The byte size is computed in int, so the product must stay within int range. For
            // example, 256 elements of 16 bytes give 4096 bytes.
            int bufferSize = dataLength * elementSize;

            VkBufferCreateInfo createInfo = VkBufferCreateInfo.calloc(stack)
                    .sType(VK_STRUCTURE_TYPE_BUFFER_CREATE_INFO)
                    .size(bufferSize)
                    .usage(usage.value)
                    .flags(flagBits.bit)
                    .sharingMode(sharingMode.value);

            // Queue family indices are read only for CONCURRENT sharing, where the array must be
            // non-null. For exclusive sharing the array is ignored and may be null.
            if (sharingMode == SharingMode.CONCURRENT)
                createInfo.queueFamilyIndexCount(queueFamilyIndices.length)
                        .pQueueFamilyIndices(stack.ints(queueFamilyIndices));

            LongBuffer pBuffer = stack.mallocLong(1);
            vkCheck(vkCreateBuffer(device.getVkDevice(), createInfo, null, pBuffer),
                    "Failed to create data buffer");
            vkBuffer = pBuffer.get(0);

            VkMemoryRequirements memoryRequirements = VkMemoryRequirements.calloc(stack);
            vkGetBufferMemoryRequirements(device.getVkDevice(), vkBuffer, memoryRequirements);

            // The driver may require more than bufferSize, for example for alignment. This size,
            // not bufferSize, is what gets allocated and mapped.
            allocationSize = memoryRequirements.size();

            // Host-visible memory is requested so that map can reach it from the CPU, and coherent
            // memory so that writes reach the device with no flush before unmap.
            VkMemoryAllocateInfo allocateInfo = VkMemoryAllocateInfo.calloc(stack)
                    .sType(VK_STRUCTURE_TYPE_MEMORY_ALLOCATE_INFO)
                    .allocationSize(allocationSize)
                    .memoryTypeIndex(chooseMemoryType(
                            device.getPhysicalDevice(),
                            memoryRequirements.memoryTypeBits(),
                            VK_MEMORY_PROPERTY_HOST_VISIBLE_BIT | VK_MEMORY_PROPERTY_HOST_COHERENT_BIT)
                    );

            LongBuffer pMemory = stack.mallocLong(1);
            vkCheck(vkAllocateMemory(device.getVkDevice(), allocateInfo, null, pMemory),
                    "Failed to allocate memory");
            vkMemory = pMemory.get(0);
            // The buffer is bound at offset 0 and uses the whole allocation by itself.
            vkCheck(vkBindBufferMemory(device.getVkDevice(), vkBuffer, vkMemory, 0),
                    "Failed to bind buffer memory");
        }
    }

    /**
     * Clean buffer allocated resources.
     */
    public void cleanup() {
        // Unmapping first also clears hostPointer. The pointer buffer, the buffer and then its
        // memory are released after that, and none may be used after this call.
        unmap();
        MemoryUtil.memFree(hostPointerBuffer);
        vkDestroyBuffer(device.getVkDevice(), vkBuffer, null);
        vkFreeMemory(device.getVkDevice(), vkMemory, null);
    }

    /**
     * Maps the memory block into the {@code Host}'s memory address space
     * making it available for the CPU to write/read data to/from.
     *
     * @return A pointer to {@code Host} system's memory.
     */
    public long map() {
        // Memory that is already mapped must not be mapped again, so later calls return the cached
        // pointer. The whole allocation is mapped from offset 0.
        if (hostPointer == MemoryUtil.NULL) {
            vkCheck(vkMapMemory(device.getVkDevice(), vkMemory, 0, allocationSize, 0, hostPointerBuffer),
                    "Failed to map buffer");
            hostPointer = hostPointerBuffer.get(0);
        }
        return hostPointer;
    }

    /**
     * Unmaps previously mapped memory making it unavailable for the {@code Host}.
     * The buffer will still be a valid object and can be safely used.
     */
    public void unmap() {
        // Calling this on an unmapped buffer does nothing.
        if (hostPointer != MemoryUtil.NULL) {
            vkUnmapMemory(device.getVkDevice(), vkMemory);
            hostPointer = MemoryUtil.NULL;
        }
    }

    /**
     * Populates the buffer's memory with data.
     * <p>
     * Note that the memory will be {@code map()}ped
     * and {@code unmap()}ped after use.
     * </p>
     *
     * @param data      Data to copy into the buffer.
     * @param offset    The offset in bytes from the beginning of the data buffer.
     */
    public void populate(float[] data, int offset) {
        // If the caller mapped earlier, map returns that pointer, but the unmap below runs either
        // way. The buffer is always left unmapped, and any pointer from an earlier map stops being
        // valid.
        long memoryPointer = map();
        // The offset is in bytes and each float takes 4 bytes, so 16 floats at offset 64 cover
        // bytes 64 to 127. The whole range must lie within allocationSize.
        FloatBuffer dataBuffer = MemoryUtil.memFloatBuffer(memoryPointer + offset, data.length);
        dataBuffer.put(data);
        dataBuffer.flip();
        unmap();
    }

    /**
     * Convenience overload of {@link #populate(float[], int)} with {@code offset = 0}.
     *
     * @param data Data to copy into the buffer.
     */
    public void populate(float[] data) {
        populate(data, 0);
    }

    /**
     * Convenience overload for populating the buffer with a 4x4 matrix's.
     * <p>
     * Note that this method can be used for projection, model, etc matrices.
     * </p>
     *
     * @param matrix Matrix to use.
     */
    public void populate(Matrix4f matrix) {
        // JOML writes the matrix column-major into the 16-element array, and the array is written
        // at offset 0.
        float[] matrixDataArray = new float[16];
        matrix.get(matrixDataArray);
        populate(matrixDataArray);
    }

    /**
     * Populates the buffer's memory with Integer data.
     * <p>
     * Note that the memory will be {@code map()}ped
     * and {@code unmap()}ped after use.
     * </p>
     *
     * @param data      Data to copy into the buffer.
     * @param offset    The offset in bytes from the beginning of the data buffer.
     */
    public void populate(int[] data, int offset) {
        // Mapping behaviour and the byte offset rule are the same as in the float overload, with 4
        // bytes per int.
        long memoryPointer = map();
        IntBuffer dataBuffer = MemoryUtil.memIntBuffer(memoryPointer + offset, data.length);
        dataBuffer.put(data);
        dataBuffer.flip();
        unmap();
    }

    /**
     * Convenience overload of {@link #populate(int[], int)} with {@code offset = 0}.
     *
     * @param data Data to copy into the buffer.
     */
    public void populate(int[] data) {
        populate(data, 0);
    }

    public Device getDevice() {
        return device;
    }

    public long getVkBuffer() {
        return vkBuffer;
    }

    public long getVkMemory() {
        return vkMemory;
    }

    public long getAllocationSize() {
        return allocationSize;
    }

    public long getHostPointer() {
        return hostPointer;
    }
}
