/*
 * Loads small PNGs, written to a temporary directory, through Texture.load and checks the result.
 * The checks cover the size, the channel count, the staged pixel bytes, reuse of one instance per
 * path and the error for a missing file. They also run the upload's barriers under the validation
 * layer's synchronisation checks. Each test releases its texture at the end.
 */
package core.texture;

import core.Vulkan;
import core.enums.ImageAspect;
import core.enums.ImageFormat;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.system.MemoryUtil;

import static core.Vulkan.device;
import static org.junit.jupiter.api.Assertions.*;

class TextureTest {

    @Test
    void loadsAPngOncePerPath(@TempDir Path dir) throws Exception {
        var png = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
        // Only pixel (0,1), the bottom-left one, is colored, so it has to come first in the stage
        // buffer.
        png.setRGB(0, 1, 0x102030);
        String path = dir.resolve("small.png").toString();
        ImageIO.write(png, "png", new File(path));

        Texture texture = Texture.load(path, device, ImageFormat.R8G8B8A8_UNORM, ImageAspect.COLOR);
        assertEquals(3, texture.getWidth());
        assertEquals(2, texture.getHeight());
        // The PNG reports three channels, though the staged data carries an alpha byte, 0xFF,
        // after them.
        assertEquals(3, texture.getNumberOfChannels());
        // Four bytes a pixel, bottom row first.
        assertEquals(0x102030FF, Integer.reverseBytes(MemoryUtil.memGetInt(texture.getStageBuffer().map())));
        texture.getStageBuffer().unmap();
        // A second load of the same path returns the cached instance even when another format is
        // given.
        assertSame(texture, Texture.load(path, device, ImageFormat.R8G8B8A8_SRGB, ImageAspect.COLOR));

        String missing = dir.resolve("missing.png").toString();
        var error = assertThrows(RuntimeException.class,
                () -> Texture.load(missing, device, ImageFormat.R8G8B8A8_UNORM, ImageAspect.COLOR));
        assertEquals("Invalid path for texture: " + missing, error.getMessage());
        texture.cleanup();
    }

    @Test
    void uploadsBehindBarriersThatOrderTheCopy(@TempDir Path dir) throws Exception {
        String path = dir.resolve("upload.png").toString();
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", new File(path));
        Texture texture = Texture.load(path, device, ImageFormat.R8G8B8A8_UNORM, ImageAspect.COLOR);
        // The layer's synchronisation checks report a copy or layout change that a barrier leaves unordered.
        String messages = Vulkan.validate(texture::recordTextureTransition);
        // The messages gathered while recording the upload must hold no hazard report; on failure
        // they are shown.
        assertFalse(messages.contains("SYNC-HAZARD"), messages);
        texture.cleanup();
    }
}
