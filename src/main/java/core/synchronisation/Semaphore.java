/*
 * Creates one Vulkan semaphore on the given device when constructed and destroys it in cleanup,
 * exposing the raw handle for submissions that signal or wait on it. The final handle ties each
 * instance to exactly one semaphore.
 */
package core.synchronisation;

import core.Device;
import core.utils.VulkanUtils;

import java.nio.LongBuffer;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkSemaphoreCreateInfo;
import org.tinylog.Logger;

public class Semaphore {
    private final Device device;
    private final long vkSemaphore;

    public Semaphore(Device device) {
        this.device = device;
        Logger.debug("Creating semaphore");
        try(MemoryStack stack = MemoryStack.stackPush()) {
            VkSemaphoreCreateInfo createInfo = VkSemaphoreCreateInfo.calloc(stack)
                    .sType(VK10.VK_STRUCTURE_TYPE_SEMAPHORE_CREATE_INFO);

            LongBuffer pSemaphore = stack.mallocLong(1);

            // The create info comes from calloc, so flags and pNext are zero; any non-success
            // result throws rather than leaving the handle unset.
            VulkanUtils.vkCheck(VK10.vkCreateSemaphore(device.getVkDevice(), createInfo, null, pSemaphore), "Failed to create Semaphore");

            vkSemaphore = pSemaphore.get(0);
        }
    }

    public void cleanup() {
        Logger.debug("Destroying Semaphore");
        VK10.vkDestroySemaphore(device.getVkDevice(), vkSemaphore, null);
    }

    public Device getDevice() {
        return device;
    }

    public long getVkSemaphore() {
        return vkSemaphore;
    }
}
