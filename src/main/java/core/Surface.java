/*
 * Wraps the VkSurfaceKHR that GLFW creates for a window, so that a swap chain can present to it.
 * The Instance is kept because destroying a surface needs the instance it was made from, so
 * cleanup must run before Instance.cleanup.
 */
package core;

import java.nio.LongBuffer;

import org.lwjgl.glfw.GLFWVulkan;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.KHRSurface;
import org.tinylog.Logger;

import static core.utils.VulkanUtils.vkCheck;

/**
 * Window surface made by GLFW for a window handle. The window must outlive it.
 */
public class Surface {

    private final Instance instance;

    /**
     * Non-dispatchable Vulkan handle, held as a raw long.
     */
    private final long vkSurface;

    public Surface(Instance instance, long windowHandle) {
        this.instance = instance;
        Logger.debug("Creating surface");
        try (var stack = MemoryStack.stackPush()) {
            LongBuffer pSurface = stack.mallocLong(1);
            vkCheck(GLFWVulkan.glfwCreateWindowSurface(instance.getVkInstance(), windowHandle, null, pSurface),
                    "Failed to create window surface");
            vkSurface = pSurface.get(0);
        }
    }

    public void cleanup() {
        Logger.debug("Destroying surface");
        KHRSurface.vkDestroySurfaceKHR(instance.getVkInstance(), vkSurface, null);
    }

    public long getVkSurface() { return vkSurface; }
}
