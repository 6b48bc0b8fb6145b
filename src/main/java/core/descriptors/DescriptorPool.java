/*
 * Creates a Vulkan descriptor pool sized from the per-type counts in a DescriptorPoolData and
 * keeps the descriptor sets allocated from it. Each DescriptorSet registers itself through
 * addDescriptorSet while it is built. cleanup tears those sets down before it destroys the pool
 * handle they were allocated from.
 */
package core.descriptors;

import core.Device;
import core.utils.VulkanUtils;

import java.nio.LongBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkDescriptorPoolCreateInfo;
import org.lwjgl.vulkan.VkDescriptorPoolSize;
import org.tinylog.Logger;

public class DescriptorPool {

    private final Device device;
    private final long vkDescriptorPool;
    /**
     * Filled only through addDescriptorSet; cleanup walks it.
     */
    private List<DescriptorSet> descriptorSets;

    public DescriptorPool(Device device, DescriptorPoolData descriptorPoolData) {
        this.device = device;
        descriptorSets = new ArrayList<>();

        Logger.debug("Creating descriptor pool");

        try (MemoryStack stack = MemoryStack.stackPush()) {

            Map<Descriptor.Type, Integer> descriptorTypeCounts = descriptorPoolData.getDescriptorTypeMap();
            // One pool-size entry per distinct type in the map; a type added twice to the data
            // appears once, with its last count.
            VkDescriptorPoolSize.Buffer typeSizes = VkDescriptorPoolSize.calloc(descriptorTypeCounts.size(), stack);
            int i = 0;
            int maxSets = 0;
            for (Map.Entry<Descriptor.Type, Integer> descriptorType : descriptorTypeCounts.entrySet()) {
                typeSizes.get(i)
                        .type(descriptorType.getKey().value)
                        .descriptorCount(descriptorType.getValue());
                // maxSets is the sum of all per-type counts: for example, 2 uniform buffers plus 3
                // combined image samplers give maxSets 5.
                maxSets += descriptorType.getValue();
                i++;
            }

            VkDescriptorPoolCreateInfo createInfo = VkDescriptorPoolCreateInfo.calloc(stack)
                    .sType(VK10.VK_STRUCTURE_TYPE_DESCRIPTOR_POOL_CREATE_INFO)
                    .flags(descriptorPoolData.getFlags())
                    .maxSets(maxSets)
                    .pPoolSizes(typeSizes);
            LongBuffer pDescriptorPool = stack.mallocLong(1);
            VulkanUtils.vkCheck(VK10.vkCreateDescriptorPool(device.getVkDevice(), createInfo, null, pDescriptorPool), "Failed to create descriptor pool");
            vkDescriptorPool = pDescriptorPool.get(0);
        }
    }

    public void addDescriptorSet(DescriptorSet descriptorSet) {
        descriptorSets.add(descriptorSet);
    }

    public void cleanup() {
        Logger.debug("Destroying descriptor pool");
        // Sets are cleaned first because freeing them uses this pool's handle, which is no longer
        // valid after the destroy call below.
        for (DescriptorSet descriptorSet : descriptorSets) {
            descriptorSet.cleanup();
        }
        VK10.vkDestroyDescriptorPool(this.device.getVkDevice(), vkDescriptorPool, null);
    }

    public Device getDevice() {
        return device;
    }

    public long getVkDescriptorPool() {
        return vkDescriptorPool;
    }

    /**
     * Bits for the pool creation flags; FREE_DESCRIPTOR_SET lets single sets be returned to the
     * pool with vkFreeDescriptorSets.
     */
    public enum FlagBits {
        FREE_DESCRIPTOR_SET(VK10.VK_DESCRIPTOR_POOL_CREATE_FREE_DESCRIPTOR_SET_BIT);

        public final int bit;

        FlagBits(int bit) {
            this.bit = bit;
        }
    }
}
