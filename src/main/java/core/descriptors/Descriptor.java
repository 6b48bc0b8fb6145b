/*
 * Describes one binding of a Vulkan descriptor set layout and writes resources into it once it
 * belongs to a set. A constructor fixes the descriptor type, the array count, the OR-ed shader
 * stage mask and, optionally, an off-heap buffer of immutable sampler handles. The set that
 * receives the descriptor then assigns its binding index. bindImage and bindBuffer each build a
 * one-element write on the memory stack and update the set at that index, so call them only after
 * the descriptor has been given to a set.
 */
package core.descriptors;

import core.enums.ShaderStage;
import core.resources.DataBuffer;
import core.resources.ImageView;
import core.texture.Sampler;

import java.nio.LongBuffer;
import java.util.List;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkDescriptorBufferInfo;
import org.lwjgl.vulkan.VkDescriptorImageInfo;
import org.lwjgl.vulkan.VkWriteDescriptorSet;

public class Descriptor {
    private final int type;
    private final int count;
    private final int stageFlags;
    private final LongBuffer immutableSamplers;
    /**
     * Neither constructor sets this, so it stays 0 until a descriptor set assigns the descriptor's
     * position in its list; if the same descriptor is put in two sets, the later set's index wins.
     */
    private int binding;

    /**
     * Creates a single, non-array descriptor with no immutable samplers; stage bits are OR-ed, so
     * repeating a stage leaves the mask unchanged.
     */
    public Descriptor(Type type, ShaderStage... shaderStageBits) {
        this.type = type.value;
        this.immutableSamplers = null;
        int stageFlags = 0;
        for (ShaderStage flag : shaderStageBits) {
            stageFlags |= flag.value;
        }
        this.stageFlags = stageFlags;
        this.count = 1;
    }

    /**
     * Creates an array descriptor of the given count whose sampler handles are copied, in list
     * order, into an off-heap buffer that stays allocated until cleanup.
     */
    public Descriptor(Type type, int count, List<Sampler> samplers, ShaderStage... shaderStageBits) {
        this.type = type.value;
        this.count = count;
        int stageFlags = 0;
        this.immutableSamplers = MemoryUtil.memAllocLong(samplers.size());
        for (Sampler sampler : samplers) {
            this.immutableSamplers.put(sampler.getVkSampler());
        }
        // Rewind so the layout binding reads the samplers from the start
        this.immutableSamplers.flip();
        for (ShaderStage flag : shaderStageBits) {
            stageFlags |= flag.value;
        }
        this.stageFlags = stageFlags;
    }

    /**
     * Writes array element 0 of this binding with the view and sampler and declares the image as
     * shader-read-only optimal, so the image must be in that layout when the set is used; only
     * combined image sampler descriptors are accepted.
     */
    public void bindImage(DescriptorSet descriptorSet, ImageView imageView, Sampler sampler) {

        if (this.type != Type.COMBINED_IMAGE_SAMPLER.value) {
            throw new RuntimeException("Cannot bind image to a descriptor of non matching type");
        }

        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkDescriptorImageInfo.Buffer imageInfo = VkDescriptorImageInfo.calloc(1, stack);
            imageInfo.get(0)
                    .imageLayout(VK10.VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL)
                    .imageView(imageView.getVkImageView())
                    .sampler(sampler.getVkSampler());

            VkWriteDescriptorSet.Buffer descriptorWrite = VkWriteDescriptorSet.calloc(1, stack);
            descriptorWrite.get(0)
                    .sType(VK10.VK_STRUCTURE_TYPE_WRITE_DESCRIPTOR_SET)
                    .dstSet(descriptorSet.getVkDescriptorSet())
                    .dstBinding(this.binding)
                    .dstArrayElement(0)
                    .descriptorType(this.type)
                    .descriptorCount(1)
                    .pImageInfo(imageInfo);

            // The update is applied to the set handle at once; no copy operations are passed.
            VK10.vkUpdateDescriptorSets(descriptorSet.getDevice().getVkDevice(), descriptorWrite, null);
        }
    }

    /**
     * Points element 0 of this binding at the buffer, starting at offset 0 and covering range
     * bytes; only uniform, storage and dynamic uniform buffer descriptors pass the type check.
     */
    public void bindBuffer(DescriptorSet descriptorSet, DataBuffer dataBuffer, long range) {

        if (this.type != Type.UNIFORM_BUFFER.value && this.type != Type.STORAGE_BUFFER.value && this.type != Type.UNIFORM_BUFFER_DYNAMIC.value) {
            throw new RuntimeException("Cannot bind buffer to a descriptor of non matching type");
        }

        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkDescriptorBufferInfo.Buffer bufferInfo = VkDescriptorBufferInfo.calloc(1, stack);
            bufferInfo.get(0)
                    .buffer(dataBuffer.getVkBuffer())
                    .offset(0)
                    .range(range);

            VkWriteDescriptorSet.Buffer descriptorWrite = VkWriteDescriptorSet.calloc(1, stack);
            descriptorWrite.get(0)
                    .sType(VK10.VK_STRUCTURE_TYPE_WRITE_DESCRIPTOR_SET)
                    .dstSet(descriptorSet.getVkDescriptorSet())
                    .dstBinding(this.binding)
                    .dstArrayElement(0)
                    .descriptorType(this.type)
                    .descriptorCount(1)
                    .pBufferInfo(bufferInfo);

            VK10.vkUpdateDescriptorSets(descriptorSet.getDevice().getVkDevice(), descriptorWrite, null);
        }
    }

    /**
     * The binding covers the buffer from offset 0 to its end.
     */
    public void bindBuffer(DescriptorSet descriptorSet, DataBuffer dataBuffer) {
        bindBuffer(descriptorSet, dataBuffer, VK10.VK_WHOLE_SIZE);
    }

    public int getBinding() {
        return binding;
    }

    public void setBinding(int binding) {
        this.binding = binding;
    }

    public int getType() {
        return type;
    }

    public int getStageFlags() {
        return stageFlags;
    }

    public int getCount() {
        return count;
    }

    public LongBuffer getImmutableSamplers() {
        return immutableSamplers;
    }

    /**
     * Frees the sampler buffer built by the array constructor; the owning set's cleanup calls this
     * for each of its descriptors.
     */
    public void cleanup() {
        MemoryUtil.memFree(this.immutableSamplers);
    }

    /**
     * Maps each type to its Vulkan descriptor type constant, which is written unchanged into
     * layouts, pool sizes and descriptor writes.
     */
    public enum Type {
        SAMPLER(VK10.VK_DESCRIPTOR_TYPE_SAMPLER),
        COMBINED_IMAGE_SAMPLER(VK10.VK_DESCRIPTOR_TYPE_COMBINED_IMAGE_SAMPLER),
        SAMPLED_IMAGE(VK10.VK_DESCRIPTOR_TYPE_SAMPLED_IMAGE),
        STORAGE_IMAGE(VK10.VK_DESCRIPTOR_TYPE_STORAGE_IMAGE),
        UNIFORM_TEXEL_BUFFER(VK10.VK_DESCRIPTOR_TYPE_UNIFORM_TEXEL_BUFFER),
        STORAGE_TEXEL_BUFFER(VK10.VK_DESCRIPTOR_TYPE_STORAGE_TEXEL_BUFFER),
        UNIFORM_BUFFER(VK10.VK_DESCRIPTOR_TYPE_UNIFORM_BUFFER),
        STORAGE_BUFFER(VK10.VK_DESCRIPTOR_TYPE_STORAGE_BUFFER),
        UNIFORM_BUFFER_DYNAMIC(VK10.VK_DESCRIPTOR_TYPE_UNIFORM_BUFFER_DYNAMIC),
        STORAGE_BUFFER_DYNAMIC(VK10.VK_DESCRIPTOR_TYPE_STORAGE_BUFFER_DYNAMIC),
        INPUT_ATTACHMENT(VK10.VK_DESCRIPTOR_TYPE_INPUT_ATTACHMENT);

        public final int value;

        Type(int value) {
            this.value = value;
        }
    }
}
