/*
 * Wraps one Vulkan pipeline cache created with an empty create info, so it starts with no initial
 * data. Pipeline construction reads its handle so the driver can reuse compiled state across
 * pipelines, and cleanup must run only after every pipeline creation that uses it has returned.
 */
package core;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkPipelineCacheCreateInfo;
import org.tinylog.Logger;

import static core.utils.VulkanUtils.vkCheck;
import static org.lwjgl.vulkan.VK10.*;

public class PipelineCache {

    private final Device device;

    private final long vkPipelineCache;

    public PipelineCache(Device device) {
        this.device = device;
        Logger.debug("Creating pipeline cache");
        try (var stack = MemoryStack.stackPush()) {
            var createInfo = VkPipelineCacheCreateInfo.calloc(stack)
                    .sType(VK_STRUCTURE_TYPE_PIPELINE_CACHE_CREATE_INFO);
            var pPipelineCache = stack.mallocLong(1);
            vkCheck(vkCreatePipelineCache(device.getVkDevice(), createInfo, null, pPipelineCache),
                    "Failed to create pipeline cache");
            vkPipelineCache = pPipelineCache.get(0);
        }
    }

    public void cleanup() {
        Logger.debug("Destroying pipeline cache");
        vkDestroyPipelineCache(device.getVkDevice(), vkPipelineCache, null);
    }

    public Device getDevice() { return device; }

    public long getVkPipelineCache() { return vkPipelineCache; }
}
