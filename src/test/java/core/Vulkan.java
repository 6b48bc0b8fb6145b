package core;

import core.command.CommandBuffer;
import core.command.CommandPool;
import core.command.Queue;
import core.enums.CommandBufferUsage;
import core.synchronisation.Fence;

import java.util.function.Consumer;

import org.lwjgl.system.MemoryStack;

import static org.lwjgl.glfw.GLFW.*;
import static org.lwjgl.system.MemoryUtil.NULL;

/**
 * One device on the first Vulkan driver, shared by every test of the run.
 */
public final class Vulkan {

    public static final Instance instance = new Instance();
    public static final PhysicalDevice physicalDevice = new PhysicalDevice(instance);
    public static final Device device = new Device(physicalDevice);
    public static final Queue queue = new Queue(device, physicalDevice.getGraphicsQueueFamilyIndex(), 0);
    public static final CommandPool commandPool = new CommandPool(device, physicalDevice.getGraphicsQueueFamilyIndex(),
            CommandPool.FlagBits.RESET_COMMAND_BUFFER);

    private Vulkan() {
    }

    /**
     * A GLFW window with no client API, for a Surface.
     */
    public static long window(int width, int height) {
        // Another test may have terminated GLFW.
        glfwInit();
        glfwDefaultWindowHints();
        glfwWindowHint(GLFW_CLIENT_API, GLFW_NO_API);
        return glfwCreateWindow(width, height, "test", NULL, NULL);
    }

    /**
     * Records commands into a one-time command buffer, submits it and waits for it to finish.
     */
    public static void run(Consumer<CommandBuffer> commands) {
        var commandBuffer = new CommandBuffer(device, commandPool, true);
        var fence = new Fence(device);
        try (var stack = MemoryStack.stackPush()) {
            commandBuffer.begin(stack, CommandBufferUsage.ONE_TIME_SUBMIT);
            commands.accept(commandBuffer);
            commandBuffer.end();
            queue.submit(commandBuffer, fence);
            fence.waitIdle();
        } finally {
            fence.cleanup();
            commandBuffer.cleanup();
        }
    }
}
