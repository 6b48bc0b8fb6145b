/*
 * Builds one Vulkan graphics pipeline and its pipeline layout in the constructor, from shader
 * modules, descriptor set layouts, a render pass and a viewport size, and then binds that pipeline
 * into command buffers. Every create-info struct is allocated on a MemoryStack frame that is
 * popped when the constructor returns, which Vulkan allows because creation calls do not keep
 * those pointers. The layout is created before the pipeline because the pipeline create info
 * refers to it by handle. Both handles belong to this object until cleanup destroys them, while
 * the PipelineCache passed in is only read.
 */
package core;

import core.command.CommandBuffer;
import core.descriptors.DescriptorSet;
import core.enums.PipelineBindPoint;
import core.presentation.RenderPass;
import core.resources.VertexInputState;
import core.shader.ShaderModule;
import core.shader.ShaderType;

import java.util.List;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkGraphicsPipelineCreateInfo;
import org.lwjgl.vulkan.VkPipelineColorBlendAttachmentState;
import org.lwjgl.vulkan.VkPipelineColorBlendStateCreateInfo;
import org.lwjgl.vulkan.VkPipelineDepthStencilStateCreateInfo;
import org.lwjgl.vulkan.VkPipelineDynamicStateCreateInfo;
import org.lwjgl.vulkan.VkPipelineInputAssemblyStateCreateInfo;
import org.lwjgl.vulkan.VkPipelineLayoutCreateInfo;
import org.lwjgl.vulkan.VkPipelineMultisampleStateCreateInfo;
import org.lwjgl.vulkan.VkPipelineRasterizationStateCreateInfo;
import org.lwjgl.vulkan.VkPipelineShaderStageCreateInfo;
import org.lwjgl.vulkan.VkPipelineVertexInputStateCreateInfo;
import org.lwjgl.vulkan.VkPipelineViewportStateCreateInfo;
import org.lwjgl.vulkan.VkRect2D;
import org.lwjgl.vulkan.VkViewport;
import org.tinylog.Logger;

import static core.utils.VulkanUtils.vkCheck;
import static org.lwjgl.vulkan.VK10.*;

public class Pipeline {

    private final Device device;

    private final long vkPipeline;

    private final long vkPipelineLayout;

    /**
     * width and height size the baked viewport and scissor, and minDepth and maxDepth feed both
     * the viewport depth range and the depth-bounds fields.
     */
    public Pipeline(Device device, PipelineCache pipelineCache, List<ShaderModule> shaders, List<DescriptorSet> descriptorSets, RenderPass renderPass, int width, int height, int minDepth, int maxDepth) {
        this.device = device;
        Logger.debug("Creating pipeline");
        try (var stack = MemoryStack.stackPush()) {
            var shaderStages = VkPipelineShaderStageCreateInfo.calloc(shaders.size(), stack);
            // Each module becomes one stage, in list order, and Vulkan accepts at most one stage
            // per stage bit, so the list must not hold two modules that map to the same stage.
            for (int i = 0; i < shaders.size(); i++) {
                ShaderModule module = shaders.get(i);
                // Every module must export an entry point named main, since that name is
                // hard-coded for all stages.
                shaderStages.get(i)
                        .sType(VK_STRUCTURE_TYPE_PIPELINE_SHADER_STAGE_CREATE_INFO)
                        .stage(stageOfType(module.getType()))
                        .module(module.getVkShaderModule())
                        .pName(stack.UTF8("main"))
                        .pSpecializationInfo(null);
            }

            var vertexInputState = VkPipelineVertexInputStateCreateInfo.calloc(stack);
            // The zeroed struct is passed in for the helper to fill with the vertex bindings and
            // attributes.
            VertexInputState.createVertexInputStateInfo(stack, vertexInputState);


            // Triangle list topology turns every three vertices into one triangle, so 6 vertices
            // draw 2 triangles.
            var inputAssemblyState = VkPipelineInputAssemblyStateCreateInfo.calloc(stack)
                    .sType(VK_STRUCTURE_TYPE_PIPELINE_INPUT_ASSEMBLY_STATE_CREATE_INFO)
                    .topology(VK_PRIMITIVE_TOPOLOGY_TRIANGLE_LIST);

            // The viewport spans the whole target from the origin, so a width of 800 and a height
            // of 600 cover x 0 to 800 and y 0 to 600.
            var viewport = VkViewport.calloc(1, stack);
            viewport.get(0)
                    .x(0f).y(0f).width(width).height(height).minDepth(minDepth).maxDepth(maxDepth);

            var scissor = VkRect2D.calloc(1, stack);
            scissor.get(0)
                    .offset(offset -> offset.set(0, 0) )
                    .extent(extent -> extent.set(width, height))
            ;

            // Viewport and scissor are made dynamic below, so Vulkan ignores these pointed-to
            // values and only the counts of 1 matter.
            var viewportState = VkPipelineViewportStateCreateInfo.calloc(stack)
                    .sType(VK_STRUCTURE_TYPE_PIPELINE_VIEWPORT_STATE_CREATE_INFO)
                    .viewportCount(1)
                    .pViewports(viewport)
                    .scissorCount(1)
                    .pScissors(scissor)
            ;

            // With culling off, both faces are rasterized, so the clockwise front face never drops
            // a triangle.
            var rasterizationState = VkPipelineRasterizationStateCreateInfo.calloc(stack)
                    .sType(VK_STRUCTURE_TYPE_PIPELINE_RASTERIZATION_STATE_CREATE_INFO)
                    .polygonMode(VK_POLYGON_MODE_FILL)
                    .cullMode(VK_CULL_MODE_NONE)
                    .frontFace(VK_FRONT_FACE_CLOCKWISE)
                    .lineWidth(1.0f)
            ;

            // One sample per pixel, so the render pass attachments must also be single-sampled.
            var multisampleState = VkPipelineMultisampleStateCreateInfo.calloc(stack)
                    .sType(VK_STRUCTURE_TYPE_PIPELINE_MULTISAMPLE_STATE_CREATE_INFO)
                    .rasterizationSamples(VK_SAMPLE_COUNT_1_BIT)
                    .sampleShadingEnable(false)
                    .pSampleMask(null)
            ;

            // LESS_OR_EQUAL lets a fragment pass when its depth equals the stored one, so a
            // fragment at 0.5 over a stored 0.5 is still drawn; the depth bounds take effect only
            // when depthBoundsTestEnable is true.
            var depthStencilState = VkPipelineDepthStencilStateCreateInfo.calloc(stack)
                    .sType(VK_STRUCTURE_TYPE_PIPELINE_DEPTH_STENCIL_STATE_CREATE_INFO)
                    .depthTestEnable(true)
                    .depthWriteEnable(true)
                    .depthCompareOp(VK_COMPARE_OP_LESS_OR_EQUAL)
                    .depthBoundsTestEnable(false)
                    .stencilTestEnable(false)
                    .minDepthBounds(minDepth)
                    .maxDepthBounds(maxDepth)
            ;

            // A single attachment with blending off overwrites all four channels, and the render
            // pass subpass must have exactly one color attachment to match.
            var colorBlendAttachmentState = VkPipelineColorBlendAttachmentState.calloc(1, stack);
            colorBlendAttachmentState.get(0)
                    .blendEnable(false)
                    .colorWriteMask(VK_COLOR_COMPONENT_R_BIT | VK_COLOR_COMPONENT_G_BIT | VK_COLOR_COMPONENT_B_BIT | VK_COLOR_COMPONENT_A_BIT);

            var colorBlendState = VkPipelineColorBlendStateCreateInfo.calloc(stack)
                    .sType(VK_STRUCTURE_TYPE_PIPELINE_COLOR_BLEND_STATE_CREATE_INFO)
                    .pAttachments(colorBlendAttachmentState)
            ;

            // Because viewport and scissor are dynamic, every command buffer that draws with this
            // pipeline must set them with vkCmdSetViewport and vkCmdSetScissor before drawing.
            var dynamicState = VkPipelineDynamicStateCreateInfo.calloc(stack)
                    .sType(VK_STRUCTURE_TYPE_PIPELINE_DYNAMIC_STATE_CREATE_INFO)
                    .pDynamicStates(stack.ints(VK_DYNAMIC_STATE_VIEWPORT, VK_DYNAMIC_STATE_SCISSOR))
            ;


            // Create pipeline layout
            var pSetLayouts = stack.mallocLong(descriptorSets.size());
            // Layouts are written in list order, so set index N in the shaders refers to
            // descriptorSets.get(N).
            descriptorSets.forEach(set -> pSetLayouts.put(set.getVkDescriptorSetLayout()));
            // The puts leave the position at the end, so flip rewinds it to the start; with 2 sets
            // the range becomes 0 to 2 and setLayoutCount becomes 2.
            pSetLayouts.flip();
            var layoutCreateInfo = VkPipelineLayoutCreateInfo.calloc(stack)
                    .sType(VK_STRUCTURE_TYPE_PIPELINE_LAYOUT_CREATE_INFO)
                    .pSetLayouts(pSetLayouts);
            var pPipelineLayout = stack.mallocLong(1);
            // No push constant ranges are declared, so shaders used here cannot read push
            // constants.
            vkCheck(vkCreatePipelineLayout(device.getVkDevice(), layoutCreateInfo, null, pPipelineLayout),
                    "Failed to create pipeline layout.");
            vkPipelineLayout = pPipelineLayout.get(0);

            // A buffer of one create info, so vkCreateGraphicsPipelines makes exactly one pipeline
            // and writes one handle.
            var createInfo = VkGraphicsPipelineCreateInfo.calloc(1, stack);
            createInfo.get(0)
                    .sType(VK_STRUCTURE_TYPE_GRAPHICS_PIPELINE_CREATE_INFO)
                    .pStages(shaderStages)
                    .pVertexInputState(vertexInputState)
                    .pInputAssemblyState(inputAssemblyState)
                    .pViewportState(viewportState)
                    .pRasterizationState(rasterizationState)
                    .pMultisampleState(multisampleState)
                    .pColorBlendState(colorBlendState)
                    .pDepthStencilState(depthStencilState)
                    .pDynamicState(dynamicState)
                    .layout(vkPipelineLayout)
                    .renderPass(renderPass.getVkRenderPass())
            ;

            var pPipeline = stack.mallocLong(1);
            vkCheck(vkCreateGraphicsPipelines(device.getVkDevice(), pipelineCache.getVkPipelineCache(), createInfo, null, pPipeline),
                    "Failed to create graphics pipeline");
            vkPipeline = pPipeline.get(0);
        }
    }

    /**
     * bindPoint.value passes the enum's raw Vulkan value, and the command buffer must be recording
     * when this is called.
     */
    public void bind(CommandBuffer commandBuffer, PipelineBindPoint bindPoint) {
        vkCmdBindPipeline(commandBuffer.getVkCommandBuffer(), bindPoint.value, vkPipeline);
    }

    /**
     * Any ShaderType without its own case maps to VK_SHADER_STAGE_ALL_GRAPHICS.
     */
    private int stageOfType(ShaderType type) {
        return switch (type) {
            case COMPUTE_SHADER -> VK_SHADER_STAGE_COMPUTE_BIT;
            case FRAGMENT_SHADER -> VK_SHADER_STAGE_FRAGMENT_BIT;
            case VERTEX_SHADER -> VK_SHADER_STAGE_VERTEX_BIT;
            case TESSELATION_SHADER -> VK_SHADER_STAGE_TESSELLATION_CONTROL_BIT;
            case TESSELATION_EVALUATION_SHADER -> VK_SHADER_STAGE_TESSELLATION_EVALUATION_BIT;
            default -> VK_SHADER_STAGE_ALL_GRAPHICS;
        };
    }

    /**
     * Command buffers that still use either handle must have finished executing first, and this
     * should run once, since the handles are not cleared.
     */
    public void cleanup() {
        vkDestroyPipelineLayout(device.getVkDevice(), vkPipelineLayout, null);
        vkDestroyPipeline(device.getVkDevice(), vkPipeline, null);
    }

    public Device getDevice() { return device; }

    public long getVkPipeline() { return vkPipeline; }

    public long getVkPipelineLayout() { return vkPipelineLayout; }
}
