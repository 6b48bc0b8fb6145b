/*
 * Builds one Vulkan sampler with fixed settings (linear filtering, repeating wrap on every axis,
 * normalized coordinates) and destroys it in cleanup. Nothing is configurable, so every instance
 * samples the same way. The handle is copied out of the stack buffer before the stack frame is
 * popped.
 */
package core.texture;

import core.Device;
import core.utils.VulkanUtils;

import java.nio.LongBuffer;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkSamplerCreateInfo;
import org.tinylog.Logger;

public class Sampler {

    private final Device device;
    private final long vkSampler;

    public Sampler(Device device) {
        this.device = device;
        Logger.debug("Creating sampler");
        try(MemoryStack stack = MemoryStack.stackPush()) {
            // A maxLod of 0 clamps sampling to the base mip level, so the linear mipmap mode never
            // reaches past level 0. With REPEAT address modes the border color is never used, and
            // anisotropy stays off so no device feature is needed.
            VkSamplerCreateInfo createInfo = VkSamplerCreateInfo.calloc(stack)
                    .sType(VK10.VK_STRUCTURE_TYPE_SAMPLER_CREATE_INFO)
                    .magFilter(VK10.VK_FILTER_LINEAR)
                    .minFilter(VK10.VK_FILTER_LINEAR)
                    .mipmapMode(VK10.VK_SAMPLER_MIPMAP_MODE_LINEAR)
                    .addressModeU(VK10.VK_SAMPLER_ADDRESS_MODE_REPEAT)
                    .addressModeV(VK10.VK_SAMPLER_ADDRESS_MODE_REPEAT)
                    .addressModeW(VK10.VK_SAMPLER_ADDRESS_MODE_REPEAT)
                    .anisotropyEnable(false)
                    .compareEnable(false)
                    .mipLodBias(0.0f)
                    .minLod(0.0f)
                    .maxLod(0.0f)
                    .borderColor(VK10.VK_BORDER_COLOR_FLOAT_OPAQUE_BLACK)
                    .unnormalizedCoordinates(false);

            LongBuffer pSampler = stack.mallocLong(1);

            VulkanUtils.vkCheck(VK10.vkCreateSampler(device.getVkDevice(), createInfo, null, pSampler), "Failed to create sampler");

            vkSampler = pSampler.get(0);
        }
    }

    public void cleanup() {
        Logger.debug("Destroying sampler");
        VK10.vkDestroySampler(device.getVkDevice(), vkSampler, null);
    }

    public Device getDevice() {
        return device;
    }

    public long getVkSampler() {
        return vkSampler;
    }
}
