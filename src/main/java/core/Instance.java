/*
 * Builds a Vulkan 1.0 instance whose enabled extensions are exactly the list GLFW reports for
 * window surfaces, so that Surface can later create a surface from it. No layers and no other
 * extensions are put in the create info. The app and create-info structs are stack-allocated and
 * freed when the constructor returns; only the VkInstance handle is kept.
 */
package core;

import org.lwjgl.PointerBuffer;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWVulkan;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkApplicationInfo;
import org.lwjgl.vulkan.VkInstance;
import org.lwjgl.vulkan.VkInstanceCreateInfo;
import org.tinylog.Logger;

import static core.utils.VulkanUtils.vkCheck;
import static org.lwjgl.vulkan.VK10.*;

/**
 * Creates a Vulkan instance with the extensions GLFW needs for window surfaces. GLFW is
 * initialised here if it is not already; terminating it is left to the window's owner.
 */
public class Instance {

    private final VkInstance vkInstance;

    public Instance() {
        Logger.debug("Creating instance");
        // GLFW must be initialised before it can report Vulkan extensions; calling glfwInit when
        // GLFW is already running just returns true.
        if (!GLFW.glfwInit())
            throw new RuntimeException("Failed to initialise GLFW");
        try (var stack = MemoryStack.stackPush()) {
            PointerBuffer requiredExtensions = GLFWVulkan.glfwGetRequiredInstanceExtensions();
            // GLFW returns null when it finds no Vulkan loader or no surface support on this
            // system.
            if (requiredExtensions == null)
                throw new RuntimeException("Failed to find the Vulkan extensions for window surfaces");

            var appInfo = VkApplicationInfo.calloc(stack)
                    .sType(VK_STRUCTURE_TYPE_APPLICATION_INFO)
                    .pEngineName(stack.UTF8("core"))
                    .apiVersion(VK_API_VERSION_1_0);
            var createInfo = VkInstanceCreateInfo.calloc(stack)
                    .sType(VK_STRUCTURE_TYPE_INSTANCE_CREATE_INFO)
                    .pApplicationInfo(appInfo)
                    .ppEnabledExtensionNames(requiredExtensions);
            PointerBuffer pInstance = stack.mallocPointer(1);
            vkCheck(vkCreateInstance(createInfo, null, pInstance), "Failed to create instance");
            // LWJGL reads createInfo to decide which instance-level functions to load for the
            // enabled API version and extensions.
            vkInstance = new VkInstance(pInstance.get(0), createInfo);
        }
    }

    public void cleanup() {
        Logger.debug("Destroying instance");
        // Surfaces and devices made from this instance must be destroyed before this call.
        vkDestroyInstance(vkInstance, null);
    }

    public VkInstance getVkInstance() { return vkInstance; }
}
