/*
 * Builds a descriptor set layout from an ordered list of descriptors, allocates one set with that
 * layout from a pool and registers the set with that pool. Each descriptor's binding number is its
 * index in the list, and the descriptor reads that number back when it writes resources into the
 * set. cleanup frees the descriptors' sampler buffers, the layout and the set, and the pool's own
 * cleanup drives it.
 */
package core.descriptors;

import core.Device;
import core.utils.VulkanUtils;

import java.nio.LongBuffer;
import java.util.ArrayList;
import java.util.List;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkDescriptorSetAllocateInfo;
import org.lwjgl.vulkan.VkDescriptorSetLayoutBinding;
import org.lwjgl.vulkan.VkDescriptorSetLayoutCreateInfo;
import org.tinylog.Logger;

public class DescriptorSet {

    private final Device device;
    private final DescriptorPool descriptorPool;
    private final long vkDescriptorSetLayout;
    private final long vkDescriptorSet;
    private final List<Descriptor> descriptors;

    public DescriptorSet(DescriptorPool descriptorPool, List<Descriptor> descriptors) {
        this.device = descriptorPool.getDevice();
        this.descriptorPool = descriptorPool;
        // The list is copied, so later changes to the caller's list do not change which
        // descriptors cleanup visits.
        this.descriptors = descriptors == null ? new ArrayList<Descriptor>() : new ArrayList<>(descriptors);

        Logger.debug("Creating descriptor set");

        try (MemoryStack stack = MemoryStack.stackPush()) {
            int numBindings = descriptors == null ? 0 : descriptors.size();
            // With a null list no binding buffer is built, and the layout is created with zero
            // bindings.
            VkDescriptorSetLayoutBinding.Buffer bindings = descriptors == null ? null : VkDescriptorSetLayoutBinding.calloc(numBindings, stack);

            for (int i = 0; i < numBindings; i++) {
                Descriptor descriptor = descriptors.get(i);
                // Binding numbers follow list order: the third descriptor gets binding 2, and
                // bindImage or bindBuffer on it then write to binding 2.
                descriptor.setBinding(i);
                // pImmutableSamplers is null for descriptors made with the single-descriptor
                // constructor; when it is set, Vulkan reads descriptorCount sampler handles from
                // it.
                bindings.get(i)
                        .binding(i)
                        .descriptorType(descriptor.getType())
                        .descriptorCount(descriptor.getCount())
                        .stageFlags(descriptor.getStageFlags())
                        .pImmutableSamplers(descriptor.getImmutableSamplers());
            }

            VkDescriptorSetLayoutCreateInfo createInfo = VkDescriptorSetLayoutCreateInfo.calloc(stack)
                    .sType(VK10.VK_STRUCTURE_TYPE_DESCRIPTOR_SET_LAYOUT_CREATE_INFO)
                    .pBindings(bindings);

            LongBuffer pDescriptorSetLayout = stack.mallocLong(1);
            VulkanUtils.vkCheck(VK10.vkCreateDescriptorSetLayout(device.getVkDevice(), createInfo, null, pDescriptorSetLayout), "Failed to create descriptor layout");
            vkDescriptorSetLayout = pDescriptorSetLayout.get(0);

            VkDescriptorSetAllocateInfo allocateInfo = VkDescriptorSetAllocateInfo.calloc(stack)
                    .sType(VK10.VK_STRUCTURE_TYPE_DESCRIPTOR_SET_ALLOCATE_INFO)
                    .descriptorPool(descriptorPool.getVkDescriptorPool())
                    .pSetLayouts(stack.longs(vkDescriptorSetLayout));

            LongBuffer pDescriptorSet = stack.mallocLong(1);
            int result = VK10.vkAllocateDescriptorSets(device.getVkDevice(), allocateInfo, pDescriptorSet);
            // The layout is destroyed before the result is checked, so a failed allocation does
            // not leave it behind.
            if (result != VK10.VK_SUCCESS)
                VK10.vkDestroyDescriptorSetLayout(device.getVkDevice(), vkDescriptorSetLayout, null);
            VulkanUtils.vkCheck(result, "Failed to allocate descriptor set");
            vkDescriptorSet = pDescriptorSet.get(0);
        }

        // Registration comes last, so the pool never cleans up a set whose construction threw.
        descriptorPool.addDescriptorSet(this);
    }

    public void cleanup() {
        Logger.debug("Freeing descriptor set");
        for (Descriptor descriptor : descriptors) {
            descriptor.cleanup();
        }
        VK10.vkDestroyDescriptorSetLayout(device.getVkDevice(), vkDescriptorSetLayout, null);
        VK10.vkFreeDescriptorSets(device.getVkDevice(), descriptorPool.getVkDescriptorPool(), vkDescriptorSet);
    }

    public DescriptorPool getDescriptorPool() {
        return descriptorPool;
    }

    public Device getDevice() {
        return device;
    }

    public long getVkDescriptorSetLayout() {
        return vkDescriptorSetLayout;
    }

    public long getVkDescriptorSet() {
        return vkDescriptorSet;
    }
}
