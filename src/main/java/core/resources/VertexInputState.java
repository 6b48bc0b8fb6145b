/*
 * Fills a pipeline vertex input create info for one interleaved vertex buffer at binding 0.
 */
package core.resources;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkPipelineVertexInputStateCreateInfo;
import org.lwjgl.vulkan.VkVertexInputAttributeDescription;
import org.lwjgl.vulkan.VkVertexInputBindingDescription;

import static org.lwjgl.vulkan.VK10.*;

public class VertexInputState {


    public static void createVertexInputStateInfo(MemoryStack stack, VkPipelineVertexInputStateCreateInfo createInfo) {
        // The stride is 20 bytes: 3 floats (12 bytes) for location 0 followed by 2 floats (8
        // bytes) for location 1, advancing once per vertex.
        VkVertexInputBindingDescription.Buffer bindingDescriptions = VkVertexInputBindingDescription.calloc(1, stack);
        bindingDescriptions.get(0).binding(0)
                .stride(Float.BYTES * 2 + Float.BYTES * 3)
                .inputRate(VK_VERTEX_INPUT_RATE_VERTEX);

        // Location 0 reads three floats from offset 0, and location 1 reads two floats from offset
        // 12, directly after them.
        VkVertexInputAttributeDescription.Buffer attributeDescriptions = VkVertexInputAttributeDescription.calloc(2, stack);
        attributeDescriptions.get(0).location(0)
                .binding(0)
                .format(VK_FORMAT_R32G32B32_SFLOAT)
                .offset(0);

        attributeDescriptions.get(1).location(1)
                .binding(0)
                .format(VK_FORMAT_R32G32_SFLOAT)
                .offset(Float.BYTES * 3);

        // The descriptions live in the caller's stack frame, so createInfo must be consumed before
        // that frame is popped.
        createInfo.sType(VK_STRUCTURE_TYPE_PIPELINE_VERTEX_INPUT_STATE_CREATE_INFO)
                .pVertexBindingDescriptions(bindingDescriptions)
                .pVertexAttributeDescriptions(attributeDescriptions);
    }

}
