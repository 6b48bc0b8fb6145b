package core;

import core.command.CommandBuffer;
import core.command.CommandPool;
import core.command.Queue;
import core.enums.BufferUsage;
import core.enums.CommandBufferUsage;
import core.resources.DataBuffer;
import core.synchronisation.Fence;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.vulkan.VkBufferImageCopy;

import static org.lwjgl.glfw.GLFW.*;
import static org.lwjgl.system.MemoryUtil.NULL;
import static org.lwjgl.vulkan.VK10.*;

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

    /**
     * Runs the commands as run does and returns what the validation layer logged meanwhile, to the
     * file that src/test/resources/vk_layer_settings.txt names.
     */
    public static String validate(Consumer<CommandBuffer> commands) throws IOException {
        Path log = Path.of("target/validation.log");
        int before = (int) Files.size(log);
        run(commands);
        byte[] bytes = Files.readAllBytes(log);
        return new String(bytes, before, bytes.length - before);
    }

    /**
     * A host-visible buffer for width x height RGBA8 pixels, to copy an image into.
     */
    public static DataBuffer pixelBuffer(int width, int height) {
        return new DataBuffer(device, width * height, 4, BufferUsage.TRANSFER_DST, DataBuffer.FlagBits.NONE);
    }

    /**
     * Records a copy of a colour image in TRANSFER_SRC_OPTIMAL layout into the buffer.
     */
    public static void recordCopy(CommandBuffer commandBuffer, long image, DataBuffer buffer, int width, int height) {
        try (var stack = MemoryStack.stackPush()) {
            var region = VkBufferImageCopy.calloc(1, stack);
            region.get(0)
                    .imageSubresource(s -> s.aspectMask(VK_IMAGE_ASPECT_COLOR_BIT).layerCount(1))
                    .imageExtent(e -> e.set(width, height, 1));
            vkCmdCopyImageToBuffer(commandBuffer.getVkCommandBuffer(), image, VK_IMAGE_LAYOUT_TRANSFER_SRC_OPTIMAL,
                    buffer.getVkBuffer(), region);
        }
    }

    /**
     * The RGBA bytes of pixel (x, y), packed as 0xRRGGBBAA.
     */
    public static int pixel(DataBuffer buffer, int width, int x, int y) {
        return Integer.reverseBytes(MemoryUtil.memGetInt(buffer.map() + 4L * (y * width + x)));
    }
}
