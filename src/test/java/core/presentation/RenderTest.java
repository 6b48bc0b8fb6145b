/*
 * Renders offscreen with a lavapipe-style headless setup: it draws a textured two-quad model with
 * a depth buffer, and resolves multisampled attachments into single-sample images. In each test,
 * images, views, attachments, a subpass and dependencies build a render pass and framebuffer. One
 * command buffer, run through Vulkan.run, records the pass and then copies the final colour image
 * into a host buffer. Pixels are then read back and compared with expected values. Every Vulkan
 * object is cleaned up at the end of its test.
 */
package core.presentation;

import core.Pipeline;
import core.PipelineCache;
import core.Vulkan;
import core.descriptors.Descriptor;
import core.descriptors.DescriptorPool;
import core.descriptors.DescriptorPoolData;
import core.descriptors.DescriptorSet;
import core.enums.AccessFlag;
import core.enums.BufferUsage;
import core.enums.ImageAspect;
import core.enums.ImageFormat;
import core.enums.ImageLayout;
import core.enums.ImageTiling;
import core.enums.ImageUsage;
import core.enums.PipelineBindPoint;
import core.enums.PipelineStage;
import core.enums.SampleCount;
import core.enums.ShaderStage;
import core.model.Model;
import core.resources.DataBuffer;
import core.resources.Image;
import core.resources.ImageData;
import core.resources.ImageTransitionData;
import core.resources.ImageView;
import core.resources.ImageViewData;
import core.shader.ShaderModule;
import core.shader.ShaderType;
import core.texture.Sampler;
import core.texture.Texture;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkClearColorValue;
import org.lwjgl.vulkan.VkImageSubresourceRange;
import org.lwjgl.vulkan.VkRect2D;
import org.lwjgl.vulkan.VkViewport;

import static core.Vulkan.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.vulkan.VK10.*;

class RenderTest {

    /**
     * Width and height in pixels of every render target in these tests.
     */
    private static final int SIZE = 32;
    /**
     * Expected pixel values with red in the top byte and alpha in the lowest, which is why the
     * resolve test shifts right by 24 to read red.
     */
    private static final int WHITE = 0xFFFFFFFF, RED = 0xFF0000FF, GREEN = 0x00FF00FF;

    @Test
    void drawsATexturedModelWithTheNearerQuadInFront(@TempDir Path dir) throws Exception {
        // Left texel red, right texel green: each quad samples one of them.
        var png = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
        // In TYPE_INT_RGB, 0xFF0000 is pure red and 0x00FF00 is pure green.
        png.setRGB(0, 0, 0xFF0000);
        png.setRGB(1, 0, 0x00FF00);
        ImageIO.write(png, "png", dir.resolve("two.png").toFile());
        // The PNG is uploaded as an RGBA texture with a colour aspect.
        var texture = Texture.load(dir.resolve("two.png").toString(), device, ImageFormat.R8G8B8A8_UNORM, ImageAspect.COLOR);
        // The texture's layout transition is recorded and run before the texture is bound for
        // sampling.
        Vulkan.run(texture::recordTextureTransition);
        var sampler = new Sampler(device);
        // The near red quad is drawn first; the far green one overlaps it from the right.
        var model = new Model(device, List.of(quad(-0.6f, 0.2f, 0.2f, 0.25f), quad(-0.2f, 0.6f, 0.6f, 0.75f)),
                List.of(new Model.Material()));

        // TRANSFER_SRC usage lets the rendered image be copied out into the pixel buffer after the
        // pass.
        var colorImage = new Image(device, new ImageData().format(ImageFormat.R8G8B8A8_UNORM)
                .usage(ImageUsage.COLOR_ATTACHMENT, ImageUsage.TRANSFER_SRC)
                .width(SIZE).height(SIZE).tiling(ImageTiling.OPTIMAL));
        var colorView = new ImageView(device, colorImage.getVkImage(),
                new ImageViewData().aspectMask(ImageAspect.COLOR).format(ImageFormat.R8G8B8A8_UNORM));
        var depthImage = new Image(device, new ImageData().format(ImageFormat.D32_SFLOAT)
                .usage(ImageUsage.DEPTH_STENCIL_ATTACHMENT)
                .width(SIZE).height(SIZE).tiling(ImageTiling.OPTIMAL));
        var depthView = new ImageView(device, depthImage.getVkImage(),
                new ImageViewData().aspectMask(ImageAspect.DEPTH).format(ImageFormat.D32_SFLOAT));

        // The pass leaves the colour image in TRANSFER_SRC_OPTIMAL, the layout the copy after the
        // pass reads from.
        var color = new Attachment(ImageFormat.R8G8B8A8_UNORM, SampleCount.COUNT_1, Attachment.LoadOp.CLEAR,
                Attachment.StoreOp.STORE, ImageLayout.UNDEFINED, ImageLayout.TRANSFER_SRC_OPTIMAL);
        // Depth is only needed during the pass, so it is cleared on load and not stored.
        var depth = new Attachment(ImageFormat.D32_SFLOAT, SampleCount.COUNT_1, Attachment.LoadOp.CLEAR,
                Attachment.StoreOp.DONT_CARE, ImageLayout.UNDEFINED, ImageLayout.DEPTH_STENCIL_ATTACHMENT_OPTIMAL);
        var subpass = new Subpass(PipelineBindPoint.GRAPHICS)
                .addColorAttachment(color, ImageLayout.COLOR_ATTACHMENT_OPTIMAL)
                .setDepthStencilAttachment(depth, ImageLayout.DEPTH_STENCIL_ATTACHMENT_OPTIMAL);
        // Orders earlier colour output and fragment tests before this subpass writes colour and
        // depth.
        var before = new SubpassDependency().dstSubpass(subpass)
                .srcStageMask(PipelineStage.COLOR_ATTACHMENT_OUTPUT, PipelineStage.EARLY_FRAGMENT_TESTS)
                .dstStageMask(PipelineStage.COLOR_ATTACHMENT_OUTPUT, PipelineStage.EARLY_FRAGMENT_TESTS)
                .dstAccessMask(AccessFlag.COLOR_ATTACHMENT_WRITE, AccessFlag.DEPTH_STENCIL_ATTACHMENT_WRITE);
        // Makes the subpass's colour writes visible to the transfer read done by the copy after
        // the pass.
        var after = new SubpassDependency().srcSubpass(subpass)
                .srcStageMask(PipelineStage.COLOR_ATTACHMENT_OUTPUT).dstStageMask(PipelineStage.TRANSFER)
                .srcAccessMask(AccessFlag.COLOR_ATTACHMENT_WRITE).dstAccessMask(AccessFlag.TRANSFER_READ);
        var renderPass = new RenderPass(device, List.of(color, depth), Arrays.asList(subpass), List.of(before, after));
        // The views are given in the same order as the attachments: colour first, then depth.
        var frameBuffer = new FrameBuffer(device, renderPass, new ImageView[]{colorView, depthView}, SIZE, SIZE, 1);

        // Sixteen floats, enough for one 4x4 matrix; it holds the identity.
        var uniformBuffer = new DataBuffer(device, 16, Float.BYTES, BufferUsage.UNIFORM_BUFFER, DataBuffer.FlagBits.NONE);
        uniformBuffer.populate(new Matrix4f());
        var matrices = new Descriptor(Descriptor.Type.UNIFORM_BUFFER, ShaderStage.VERTEX);
        var textureSampler = new Descriptor(Descriptor.Type.COMBINED_IMAGE_SAMPLER, ShaderStage.FRAGMENT);
        var pool = new DescriptorPool(device, new DescriptorPoolData(DescriptorPool.FlagBits.FREE_DESCRIPTOR_SET)
                .add(Descriptor.Type.UNIFORM_BUFFER, 1).add(Descriptor.Type.COMBINED_IMAGE_SAMPLER, 1));
        // The descriptors take bindings 0 and 1 from their order, matching the shaders described
        // below.
        var set = new DescriptorSet(pool, List.of(matrices, textureSampler));
        matrices.bindBuffer(set, uniformBuffer);
        textureSampler.bindImage(set, texture.getImageView(), sampler);

        // The example's shaders: a uniform matrix at binding 0 and a sampled texture at binding 1.
        var shaders = List.of(new ShaderModule(device, ShaderType.VERTEX_SHADER, "example/shader.vert"),
                new ShaderModule(device, ShaderType.FRAGMENT_SHADER, "example/shader.frag"));
        var pipelineCache = new PipelineCache(device);
        var pipeline = new Pipeline(device, pipelineCache, shaders, List.of(set), renderPass, SIZE, SIZE, 0, 1);

        // A host buffer that receives the copied colour image.
        var pixels = pixelBuffer(SIZE, SIZE);
        Vulkan.run(commandBuffer -> {
            try (var stack = MemoryStack.stackPush()) {
                renderPass.begin(stack, commandBuffer, frameBuffer, SIZE, SIZE);
                pipeline.bind(commandBuffer, PipelineBindPoint.GRAPHICS);
                // VkViewport.calloc zeroes every field, so maxDepth must be set to 1; left at
                // zero, every fragment would get depth 0.
                vkCmdSetViewport(commandBuffer.getVkCommandBuffer(), 0,
                        VkViewport.calloc(1, stack).width(SIZE).height(SIZE).maxDepth(1));
                // The scissor offset stays at the zeroed (0, 0), and only the extent is set.
                vkCmdSetScissor(commandBuffer.getVkCommandBuffer(), 0,
                        VkRect2D.calloc(1, stack).extent(e -> e.set(SIZE, SIZE)));
                vkCmdBindDescriptorSets(commandBuffer.getVkCommandBuffer(), VK_PIPELINE_BIND_POINT_GRAPHICS,
                        pipeline.getVkPipelineLayout(), 0, stack.longs(set.getVkDescriptorSet()), null);
                model.recordDrawCommands(commandBuffer);
                renderPass.end(commandBuffer);
            }
            // Recorded after renderPass.end in the same command buffer, once the image is in
            // TRANSFER_SRC_OPTIMAL.
            recordCopy(commandBuffer, colorImage.getVkImage(), pixels, SIZE, SIZE);
        });

        // Pixel x is about (clip x + 1) * 16, and both quads span clip y -0.5 to 0.5, which is
        // pixels 8 to 24, so the corners show only the clear colour.
        assertEquals(WHITE, pixel(pixels, SIZE, 0, 0));
        assertEquals(WHITE, pixel(pixels, SIZE, SIZE - 1, SIZE - 1));
        // Pixel 8 is clip x -0.5, which lies inside the red quad only (-0.6 to 0.2).
        assertEquals(RED, pixel(pixels, SIZE, 8, SIZE / 2));
        // Pixel 16 is about clip x 0, which both quads cover; red wins at depth 0.2 against green
        // at 0.6, although green is drawn later.
        assertEquals(RED, pixel(pixels, SIZE, SIZE / 2, SIZE / 2));
        // Pixel 24 is clip x 0.5, which lies inside the green quad only (-0.2 to 0.6).
        assertEquals(GREEN, pixel(pixels, SIZE, 24, SIZE / 2));

        pixels.cleanup();
        pipeline.cleanup();
        pipelineCache.cleanup();
        shaders.forEach(ShaderModule::cleanup);
        pool.cleanup();
        uniformBuffer.cleanup();
        frameBuffer.cleanup();
        renderPass.cleanup();
        depthView.cleanup();
        depthImage.cleanup();
        colorView.cleanup();
        colorImage.cleanup();
        model.cleanup();
        sampler.cleanup();
        texture.cleanup();
    }

    /**
     * Nothing is drawn, so the pass only clears the 4-sample image and resolves it; white at the
     * centre shows the clear colour came through the resolve.
     */
    @Test
    void resolvesAMultisampledClearIntoASingleSampleImage() {
        var samples = new Image(device, new ImageData().format(ImageFormat.R8G8B8A8_UNORM)
                .usage(ImageUsage.COLOR_ATTACHMENT).samples(SampleCount.COUNT_4)
                .width(SIZE).height(SIZE).tiling(ImageTiling.OPTIMAL));
        var resolved = new Image(device, new ImageData().format(ImageFormat.R8G8B8A8_UNORM)
                .usage(ImageUsage.COLOR_ATTACHMENT, ImageUsage.TRANSFER_SRC)
                .width(SIZE).height(SIZE).tiling(ImageTiling.OPTIMAL));
        var viewData = new ImageViewData().aspectMask(ImageAspect.COLOR).format(ImageFormat.R8G8B8A8_UNORM);
        var samplesView = new ImageView(device, samples.getVkImage(), viewData);
        var resolvedView = new ImageView(device, resolved.getVkImage(), viewData);

        // Only the resolved result is read, so the multisampled contents are not stored.
        var multisampled = new Attachment(ImageFormat.R8G8B8A8_UNORM, SampleCount.COUNT_4, Attachment.LoadOp.CLEAR,
                Attachment.StoreOp.DONT_CARE, ImageLayout.UNDEFINED, ImageLayout.COLOR_ATTACHMENT_OPTIMAL);
        // The resolve overwrites the single-sample image, so its earlier contents are not loaded.
        var single = new Attachment(ImageFormat.R8G8B8A8_UNORM, SampleCount.COUNT_1, Attachment.LoadOp.DONT_CARE,
                Attachment.StoreOp.STORE, ImageLayout.UNDEFINED, ImageLayout.TRANSFER_SRC_OPTIMAL);
        var subpass = new Subpass(PipelineBindPoint.GRAPHICS)
                .addColorAttachment(multisampled, ImageLayout.COLOR_ATTACHMENT_OPTIMAL)
                .addResolveAttachment(single, ImageLayout.COLOR_ATTACHMENT_OPTIMAL);
        var after = new SubpassDependency().srcSubpass(subpass).frameBufferLocal(true)
                .srcStageMask(PipelineStage.COLOR_ATTACHMENT_OUTPUT).dstStageMask(PipelineStage.TRANSFER)
                .srcAccessMask(AccessFlag.COLOR_ATTACHMENT_WRITE).dstAccessMask(AccessFlag.TRANSFER_READ);
        var renderPass = new RenderPass(device, List.of(multisampled, single), Arrays.asList(subpass), List.of(after));
        // The view order matches the attachment order: samples first, resolved second.
        var frameBuffer = new FrameBuffer(device, renderPass, new ImageView[]{samplesView, resolvedView}, SIZE, SIZE, 1);

        var pixels = pixelBuffer(SIZE, SIZE);
        Vulkan.run(commandBuffer -> {
            try (var stack = MemoryStack.stackPush()) {
                renderPass.begin(stack, commandBuffer, frameBuffer, SIZE, SIZE);
                renderPass.end(commandBuffer);
            }
            recordCopy(commandBuffer, resolved.getVkImage(), pixels, SIZE, SIZE);
        });
        assertEquals(WHITE, pixel(pixels, SIZE, SIZE / 2, SIZE / 2));

        pixels.cleanup();
        frameBuffer.cleanup();
        renderPass.cleanup();
        resolvedView.cleanup();
        samplesView.cleanup();
        resolved.cleanup();
        samples.cleanup();
    }

    @Test
    void resolvesEachColourAttachmentIntoTheResolveAttachmentAddedWithIt() {
        // Four multisampled images, each cleared to its own red before the pass loads it, and four
        // single-sample images: colour and resolve attachments are added to the subpass in pairs.
        int pairs = 4;
        var images = new ArrayList<Image>();
        var views = new ArrayList<ImageView>();
        var attachments = new ArrayList<Attachment>();
        var viewData = new ImageViewData().aspectMask(ImageAspect.COLOR).format(ImageFormat.R8G8B8A8_UNORM);
        // Indices 0 to 3 are multisampled sources and 4 to 7 are their single-sample resolve
        // targets.
        for (int i = 0; i < 2 * pairs; i++) {
            boolean resolve = i >= pairs;
            images.add(new Image(device, new ImageData().format(ImageFormat.R8G8B8A8_UNORM)
                    .usage(ImageUsage.COLOR_ATTACHMENT, resolve ? ImageUsage.TRANSFER_SRC : ImageUsage.TRANSFER_DST)
                    .samples(resolve ? SampleCount.COUNT_1 : SampleCount.COUNT_4)
                    .width(SIZE).height(SIZE).tiling(ImageTiling.OPTIMAL)));
            views.add(new ImageView(device, images.get(i).getVkImage(), viewData));
            attachments.add(resolve
                    ? new Attachment(ImageFormat.R8G8B8A8_UNORM, SampleCount.COUNT_1, Attachment.LoadOp.DONT_CARE,
                    Attachment.StoreOp.STORE, ImageLayout.UNDEFINED, ImageLayout.TRANSFER_SRC_OPTIMAL)
                    : new Attachment(ImageFormat.R8G8B8A8_UNORM, SampleCount.COUNT_4, Attachment.LoadOp.LOAD,
                    Attachment.StoreOp.DONT_CARE, ImageLayout.TRANSFER_DST_OPTIMAL, ImageLayout.COLOR_ATTACHMENT_OPTIMAL));
        }
        var subpass = new Subpass(PipelineBindPoint.GRAPHICS);
        // Source i is paired with resolve target pairs + i, so a wrong pairing would show up as a
        // wrong red value.
        for (int i = 0; i < pairs; i++)
            subpass.addColorAttachment(attachments.get(i), ImageLayout.COLOR_ATTACHMENT_OPTIMAL)
                    .addResolveAttachment(attachments.get(pairs + i), ImageLayout.COLOR_ATTACHMENT_OPTIMAL);
        // The clears happen in transfer, so their writes must be visible before the pass loads and
        // writes the attachments.
        var before = new SubpassDependency().dstSubpass(subpass)
                .srcStageMask(PipelineStage.TRANSFER).dstStageMask(PipelineStage.COLOR_ATTACHMENT_OUTPUT)
                .srcAccessMask(AccessFlag.TRANSFER_WRITE)
                .dstAccessMask(AccessFlag.COLOR_ATTACHMENT_READ, AccessFlag.COLOR_ATTACHMENT_WRITE);
        var after = new SubpassDependency().srcSubpass(subpass)
                .srcStageMask(PipelineStage.COLOR_ATTACHMENT_OUTPUT).dstStageMask(PipelineStage.TRANSFER)
                .srcAccessMask(AccessFlag.COLOR_ATTACHMENT_WRITE).dstAccessMask(AccessFlag.TRANSFER_READ);
        var renderPass = new RenderPass(device, attachments, Arrays.asList(subpass), List.of(before, after));
        // The views are in the same order as the attachments passed to the render pass.
        var frameBuffer = new FrameBuffer(device, renderPass, views.toArray(new ImageView[0]), SIZE, SIZE, 1);

        var pixels = new ArrayList<DataBuffer>();
        Vulkan.run(commandBuffer -> {
            try (var stack = MemoryStack.stackPush()) {
                var range = VkImageSubresourceRange.calloc(1, stack);
                range.get(0).aspectMask(VK_IMAGE_ASPECT_COLOR_BIT).levelCount(1).layerCount(1);
                for (int i = 0; i < pairs; i++) {
                    // Each source is moved from its undefined layout to TRANSFER_DST_OPTIMAL
                    // before it is cleared.
                    views.get(i).recordImageTransition(commandBuffer, new ImageTransitionData()
                            .srcStageMask(PipelineStage.TOP_OF_PIPE).dstStageMask(PipelineStage.TRANSFER)
                            .dstAccessMask(AccessFlag.TRANSFER_WRITE).newLayout(ImageLayout.TRANSFER_DST_OPTIMAL));
                    // Red is i/3, so the four sources get 0, 1/3, 2/3 and 1, with alpha 1.
                    var red = VkClearColorValue.calloc(stack).float32(0, i / 3f).float32(3, 1f);
                    vkCmdClearColorImage(commandBuffer.getVkCommandBuffer(), images.get(i).getVkImage(),
                            VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL, red, range);
                }
                renderPass.begin(stack, commandBuffer, frameBuffer, SIZE, SIZE);
                renderPass.end(commandBuffer);
            }
            for (int i = 0; i < pairs; i++) {
                // Each resolve target gets its own pixel buffer.
                pixels.add(pixelBuffer(SIZE, SIZE));
                recordCopy(commandBuffer, images.get(pairs + i).getVkImage(), pixels.get(i), SIZE, SIZE);
            }
        });
        for (int i = 0; i < pairs; i++)
            assertEquals(85 * i, pixel(pixels.get(i), SIZE, SIZE / 2, SIZE / 2) >>> 24);

        pixels.forEach(DataBuffer::cleanup);
        frameBuffer.cleanup();
        renderPass.cleanup();
        views.forEach(ImageView::cleanup);
        images.forEach(Image::cleanup);
    }

    /**
     * A quad in clip space from x0 to x1 at depth z, all of whose corners sample the texture at u.
     */
    private static Model.RawModelData quad(float x0, float x1, float z, float u) {
        // Corners run counter-clockwise from bottom left, as two triangles. Each has UV (u, 0.5)
        // plus a zero third coordinate, the middle row of the one-pixel-high texture, and uses
        // material 0.
        return new Model.RawModelData(
                new float[]{x0, -0.5f, z, x1, -0.5f, z, x1, 0.5f, z, x0, 0.5f, z},
                new float[]{u, 0.5f, 0, u, 0.5f, 0, u, 0.5f, 0, u, 0.5f, 0},
                new int[]{0, 1, 2, 0, 2, 3}, 0);
    }
}
