/*
 * The constructor builds every object in dependency order: instance and window, device and queue,
 * command and sync objects, the model with its texture upload, the uniform buffer and descriptor
 * set, the swap chain with its depth buffer, then the render pass, framebuffers, shaders and
 * pipeline. Each drawFrame writes a new model-view-projection matrix, acquires a swap chain image,
 * records the single command buffer, submits and presents, and then waits on the fence so that
 * buffer and the uniform buffer can be reused next time. Only objects sized by the swap chain are
 * mutable, and they are rebuilt together when presentation reports out of date. cleanup waits for
 * the device and destroys objects in roughly the reverse of creation order.
 */
package example;

import core.Device;
import core.Instance;
import core.PhysicalDevice;
import core.Pipeline;
import core.PipelineCache;
import core.Surface;
import core.command.CommandBuffer;
import core.command.CommandPool;
import core.command.Queue;
import core.descriptors.Descriptor;
import core.descriptors.DescriptorPool;
import core.descriptors.DescriptorPoolData;
import core.descriptors.DescriptorSet;
import core.enums.AccessFlag;
import core.enums.BufferUsage;
import core.enums.CommandBufferUsage;
import core.enums.ImageAspect;
import core.enums.ImageFormat;
import core.enums.ImageLayout;
import core.enums.ImageTiling;
import core.enums.ImageUsage;
import core.enums.PipelineBindPoint;
import core.enums.PipelineStage;
import core.enums.PresentMode;
import core.enums.SampleCount;
import core.enums.ShaderStage;
import core.model.Model;
import core.model.ModelLoader;
import core.presentation.Attachment;
import core.presentation.FrameBuffer;
import core.presentation.RenderPass;
import core.presentation.Subpass;
import core.presentation.SubpassDependency;
import core.presentation.SwapChain;
import core.resources.DataBuffer;
import core.resources.Image;
import core.resources.ImageData;
import core.resources.ImageView;
import core.resources.ImageViewData;
import core.shader.ShaderModule;
import core.shader.ShaderType;
import core.synchronisation.Fence;
import core.synchronisation.Semaphore;
import core.texture.Sampler;
import core.texture.Texture;

import java.util.Arrays;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkRect2D;
import org.lwjgl.vulkan.VkViewport;
import org.tinylog.Logger;

import static org.lwjgl.glfw.GLFW.*;
import static org.lwjgl.system.MemoryUtil.NULL;
import static org.lwjgl.vulkan.VK10.*;

/**
 * Draws a textured model that turns in a window, frame after frame until the window is closed.
 * Arguments: a model file and its texture folder; with none, the cube shipped in example/.
 */
public class Example {

    /**
     * Shared by the depth image, its view and the render pass attachment, so all three always
     * agree.
     */
    private static final ImageFormat DEPTH_FORMAT = ImageFormat.D32_SFLOAT;

    private final long window;
    private final Instance instance;
    private final PhysicalDevice physicalDevice;
    private final Device device;
    private final Queue queue;
    private final Surface surface;
    private final CommandPool commandPool;
    private final CommandBuffer commandBuffer;
    private final Semaphore imageAvailable;
    private final Semaphore renderFinished;
    private final Fence fence;
    private final Model model;
    private final Texture texture;
    private final Sampler sampler;
    private final DataBuffer uniformBuffer;
    private final DescriptorPool descriptorPool;
    private final DescriptorSet descriptorSet;
    private final List<ShaderModule> shaders;
    private final PipelineCache pipelineCache;
    private final RenderPass renderPass;
    private final Pipeline pipeline;

    /**
     * Not final because recreateSwapChain replaces this field and the three below it.
     */
    private SwapChain swapChain;
    private Image depthImage;
    private ImageView depthImageView;
    private FrameBuffer[] frameBuffers;
    /**
     * Rotation about Y in radians; it grows by 0.01 each frame and is never wrapped.
     */
    private float angle;

    public Example(String modelPath, String textureDir) {
        // Instance comes first because its constructor calls glfwInit, which glfwCreateWindow
        // needs.
        instance = new Instance();
        glfwDefaultWindowHints();
        // With GLFW_NO_API, GLFW creates no OpenGL context; a window that will get a Vulkan
        // surface must not have a client API.
        glfwWindowHint(GLFW_CLIENT_API, GLFW_NO_API);
        window = glfwCreateWindow(800, 600, "Example", NULL, NULL);
        if (window == NULL)
            throw new RuntimeException("Failed to create window");

        physicalDevice = new PhysicalDevice(instance);
        device = new Device(physicalDevice);
        int queueFamilyIndex = physicalDevice.getGraphicsQueueFamilyIndex();
        // Index 0 is the only queue that Device creates in this family.
        queue = new Queue(device, queueFamilyIndex, 0);
        surface = new Surface(instance, window);
        // RESET_COMMAND_BUFFER lets this one command buffer be reset and re-recorded every frame,
        // as drawFrame does.
        commandPool = new CommandPool(device, queueFamilyIndex, CommandPool.FlagBits.RESET_COMMAND_BUFFER);
        commandBuffer = new CommandBuffer(device, commandPool, true);
        imageAvailable = new Semaphore(device);
        renderFinished = new Semaphore(device);
        fence = new Fence(device);

        model = ModelLoader.loadModel(device, modelPath, textureDir);
        // Only the first material with a non-null, non-empty texture path is used; a model with no
        // such material fails here.
        String texturePath = model.getMaterialList().stream()
                .map(Model.Material::texturePath)
                .filter(path -> path != null && !path.isEmpty())
                .findFirst()
                .orElseThrow(() -> new RuntimeException("No material of the model names a texture: " + modelPath));
        texture = Texture.load(texturePath, device, ImageFormat.R8G8B8A8_SRGB, ImageAspect.COLOR);
        // The texture's layout transition is submitted and waited for synchronously. The fence is
        // then reset so the first frame's submit starts with it unsignalled, and the command
        // buffer is reset so it can be recorded again.
        try (var stack = MemoryStack.stackPush()) {
            commandBuffer.begin(stack, CommandBufferUsage.ONE_TIME_SUBMIT);
            texture.recordTextureTransition(commandBuffer);
            commandBuffer.end();
            queue.submit(commandBuffer, fence);
            fence.waitIdle();
            fence.reset();
            commandBuffer.reset();
        }
        sampler = new Sampler(device);

        // Room for 16 floats of 4 bytes, 64 bytes in all: one 4x4 matrix, which drawFrame
        // overwrites every frame.
        uniformBuffer = new DataBuffer(device, 16, Float.BYTES, BufferUsage.UNIFORM_BUFFER, DataBuffer.FlagBits.NONE);
        var matrices = new Descriptor(Descriptor.Type.UNIFORM_BUFFER, ShaderStage.VERTEX);
        var textureSampler = new Descriptor(Descriptor.Type.COMBINED_IMAGE_SAMPLER, ShaderStage.FRAGMENT);
        // The pool holds exactly one uniform buffer and one combined image sampler, which is just
        // enough for the single set made below.
        descriptorPool = new DescriptorPool(device, new DescriptorPoolData(DescriptorPool.FlagBits.FREE_DESCRIPTOR_SET)
                .add(Descriptor.Type.UNIFORM_BUFFER, 1)
                .add(Descriptor.Type.COMBINED_IMAGE_SAMPLER, 1));
        descriptorSet = new DescriptorSet(descriptorPool, List.of(matrices, textureSampler));
        // The matrix is read by the vertex stage and the texture with its sampler by the fragment
        // stage, as the two descriptors declare.
        matrices.bindBuffer(descriptorSet, uniformBuffer);
        textureSampler.bindImage(descriptorSet, texture.getImageView(), sampler);

        // The swap chain must exist before the render pass, because the colour attachment takes
        // its format from the swap chain's first image view.
        createSwapChain();
        var color = new Attachment(swapChain.getImageViews()[0].getImageViewData().getFormat(), SampleCount.COUNT_1,
                Attachment.LoadOp.CLEAR, Attachment.StoreOp.STORE, ImageLayout.UNDEFINED, ImageLayout.PRESENT_SRC_KHR);
        var depth = new Attachment(DEPTH_FORMAT, SampleCount.COUNT_1, Attachment.LoadOp.CLEAR,
                Attachment.StoreOp.DONT_CARE, ImageLayout.UNDEFINED, ImageLayout.DEPTH_STENCIL_ATTACHMENT_OPTIMAL);
        var subpass = new Subpass(PipelineBindPoint.GRAPHICS)
                .addColorAttachment(color, ImageLayout.COLOR_ATTACHMENT_OPTIMAL)
                .setDepthStencilAttachment(depth, ImageLayout.DEPTH_STENCIL_ATTACHMENT_OPTIMAL);
        // Colour output and early fragment tests must be finished before this subpass writes
        // colour and depth, so a new frame does not write the attachments while earlier work still
        // uses them.
        var dependency = new SubpassDependency()
                .dstSubpass(subpass)
                .srcStageMask(PipelineStage.COLOR_ATTACHMENT_OUTPUT, PipelineStage.EARLY_FRAGMENT_TESTS)
                .dstStageMask(PipelineStage.COLOR_ATTACHMENT_OUTPUT, PipelineStage.EARLY_FRAGMENT_TESTS)
                .dstAccessMask(AccessFlag.COLOR_ATTACHMENT_WRITE, AccessFlag.DEPTH_STENCIL_ATTACHMENT_WRITE);
        // The depth attachment is listed last, where RenderPass.begin puts the depth clear.
        renderPass = new RenderPass(device, List.of(color, depth), Arrays.asList(subpass), List.of(dependency));
        // Framebuffers need both the render pass and the depth view, so they are made last in this
        // sequence.
        createFrameBuffers();

        shaders = List.of(
                new ShaderModule(device, ShaderType.VERTEX_SHADER, "example/shader.vert"),
                new ShaderModule(device, ShaderType.FRAGMENT_SHADER, "example/shader.frag"));
        pipelineCache = new PipelineCache(device);
        // The pipeline is built once from the first swap chain's extent and is not rebuilt by
        // recreateSwapChain; drawFrame sets the viewport and scissor from the current extent every
        // frame.
        pipeline = new Pipeline(device, pipelineCache, shaders, List.of(descriptorSet), renderPass,
                swapChain.getExtent().width(), swapChain.getExtent().height(), 0, 1);
    }

    private void createSwapChain() {
        try (var stack = MemoryStack.stackPush()) {
            var width = stack.mallocInt(1);
            var height = stack.mallocInt(1);
            // Framebuffer size is in pixels, which can differ from the window size in screen
            // coordinates on high-DPI displays.
            glfwGetFramebufferSize(window, width, height);
            swapChain = new SwapChain(device, surface, 3, width.get(0), height.get(0),
                    PresentMode.FIFO, ImageUsage.COLOR_ATTACHMENT);
        }
        // Sized from the swap chain's actual extent rather than the requested size, so it matches
        // the framebuffers it is attached to.
        depthImage = new Image(device, new ImageData()
                .format(DEPTH_FORMAT)
                .usage(ImageUsage.DEPTH_STENCIL_ATTACHMENT)
                .width(swapChain.getExtent().width())
                .height(swapChain.getExtent().height())
                .tiling(ImageTiling.OPTIMAL));
        depthImageView = new ImageView(device, depthImage.getVkImage(),
                new ImageViewData().aspectMask(ImageAspect.DEPTH).format(DEPTH_FORMAT));
    }

    private void createFrameBuffers() {
        ImageView[] imageViews = swapChain.getImageViews();
        frameBuffers = new FrameBuffer[imageViews.length];
        // One framebuffer per swap chain image. Each pairs that image's view with the one shared
        // depth view, in the same colour-then-depth order as the render pass attachments.
        for (int i = 0; i < imageViews.length; i++)
            frameBuffers[i] = new FrameBuffer(device, renderPass, new ImageView[]{imageViews[i], depthImageView},
                    swapChain.getExtent().width(), swapChain.getExtent().height(), 1);
    }

    private void destroySwapChain() {
        // Framebuffers refer to the views, and the view refers to the image, so they are destroyed
        // in that order before the swap chain.
        Arrays.stream(frameBuffers).forEach(FrameBuffer::cleanup);
        depthImageView.cleanup();
        depthImage.cleanup();
        swapChain.cleanup();
    }

    /**
     * Replaces the swap chain, its depth image and framebuffers with new ones at the window's size.
     */
    private void recreateSwapChain() {
        Logger.debug("Swap chain out of date, recreating it");
        // The render pass and pipeline are kept; only objects whose size comes from the swap chain
        // are rebuilt.
        destroySwapChain();
        createSwapChain();
        createFrameBuffers();
    }

    /**
     * Turns the model a little, then draws and presents one frame.
     */
    public void drawFrame() {
        int width = swapChain.getExtent().width();
        int height = swapChain.getExtent().height();
        // At 60 frames per second, this adds 0.6 radians a second.
        angle += 0.01f;
        // A fixed 0.5 radian tilt about X, then the growing angle about Y.
        model.setRotation(new Quaternionf().rotateX(0.5f).rotateY(angle));
        // The Y flip matches Vulkan's downward-pointing clip-space Y. The final true argument maps
        // depth to Vulkan's 0..1 range. At 800x600 the aspect ratio is 800 / 600 ≈ 1.33.
        Matrix4f projection = new Matrix4f()
                .scale(1, -1, 1)
                .perspective((float) Math.toRadians(60), (float) width / height, 0.1f, 100f, true);
        // The camera sits 2.5 units along +Z and looks at the origin, with +Y up.
        Matrix4f view = new Matrix4f().lookAt(0, 0, 2.5f, 0, 0, 0, 0, 1, 0);
        // JOML's mul changes projection in place, so the value written is projection × view ×
        // model. Writing the buffer here is only possible because the previous frame's fence wait
        // means no GPU work still reads it.
        uniformBuffer.populate(projection.mul(view).mul(model.getModelMatrix()));

        swapChain.nextImage(imageAvailable);
        // The frame is skipped after the rebuild. Nothing was submitted, so the fence and command
        // buffer are still in their reset state for the next call.
        if (swapChain.isOutOfDate()) {
            recreateSwapChain();
            return;
        }
        try (var stack = MemoryStack.stackPush()) {
            commandBuffer.begin(stack, CommandBufferUsage.ONE_TIME_SUBMIT);
            // The framebuffer is chosen by the index of the image just acquired.
            renderPass.begin(stack, commandBuffer, frameBuffers[swapChain.getCurrentImageIndex()], width, height);
            pipeline.bind(commandBuffer, PipelineBindPoint.GRAPHICS);
            vkCmdSetViewport(commandBuffer.getVkCommandBuffer(), 0, VkViewport.calloc(1, stack)
                    .width(width).height(height).minDepth(0).maxDepth(1));
            vkCmdSetScissor(commandBuffer.getVkCommandBuffer(), 0, VkRect2D.calloc(1, stack)
                    .extent(extent -> extent.set(width, height)));
            // Binds the one descriptor set at set 0, with no dynamic offsets.
            vkCmdBindDescriptorSets(commandBuffer.getVkCommandBuffer(), VK_PIPELINE_BIND_POINT_GRAPHICS,
                    pipeline.getVkPipelineLayout(), 0, stack.longs(descriptorSet.getVkDescriptorSet()), null);
            model.recordDrawCommands(commandBuffer);
            renderPass.end(commandBuffer);
            commandBuffer.end();
        }
        // The submit waits on imageAvailable only at colour output, so vertex work can start
        // before the image is ready. It signals renderFinished for present and the fence for the
        // CPU.
        queue.submit(commandBuffer, imageAvailable, PipelineStage.COLOR_ATTACHMENT_OUTPUT, renderFinished, fence);
        swapChain.present(queue, renderFinished);
        // Blocking here keeps one frame in flight, which is what allows the single command buffer
        // and uniform buffer to be reused on the next call.
        fence.waitIdle();
        fence.reset();
        commandBuffer.reset();
        // Present can also report out of date; the rebuild happens after the fence wait, when this
        // frame's submitted work has finished.
        if (swapChain.isOutOfDate())
            recreateSwapChain();
    }

    public long getWindow() {
        return window;
    }

    public void cleanup() {
        // Waiting for the device first keeps objects from being destroyed while the GPU still uses
        // them.
        vkDeviceWaitIdle(device.getVkDevice());
        // The pipeline goes before the cache, shaders and render pass it was built from;
        // device-level objects go before the device, and the surface before the instance.
        pipeline.cleanup();
        pipelineCache.cleanup();
        shaders.forEach(ShaderModule::cleanup);
        destroySwapChain();
        renderPass.cleanup();
        descriptorPool.cleanup();
        uniformBuffer.cleanup();
        sampler.cleanup();
        texture.cleanup();
        model.cleanup();
        fence.cleanup();
        renderFinished.cleanup();
        imageAvailable.cleanup();
        commandPool.cleanup();
        surface.cleanup();
        device.cleanup();
        physicalDevice.cleanup();
        instance.cleanup();
        // The window is destroyed after the surface, which must not outlive it, and GLFW is
        // terminated last.
        glfwDestroyWindow(window);
        glfwTerminate();
    }

    public static void main(String[] args) {
        // With fewer than two arguments, the bundled cube is loaded; a single argument is ignored.
        Example example = args.length >= 2 ? new Example(args[0], args[1]) : new Example("example/cube.obj", "example");
        while (!glfwWindowShouldClose(example.getWindow())) {
            // Events are polled before each frame so close requests and resizes are seen.
            glfwPollEvents();
            example.drawFrame();
        }
        example.cleanup();
    }
}
