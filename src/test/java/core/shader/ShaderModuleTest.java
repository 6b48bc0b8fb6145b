/*
 * Tests the on-disk cache of compiled shaders. Compiling a source writes its bytes next to it as
 * the source path plus .spv. A later module loads that file instead, as long as the source's
 * modification time is older than the cache's. The first test takes one source through a compile,
 * a cached load of a now broken source, and a failing recompile; the second checks the error for
 * an absent file.
 */
package core.shader;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static core.Vulkan.device;
import static org.junit.jupiter.api.Assertions.*;

class ShaderModuleTest {

    private static final String FRAGMENT = """
            #version 450
            layout(location = 0) out vec4 color;
            void main() { color = vec4(1.0); }
            """;

    @Test
    void compilesOnceThenLoadsTheCacheWhileItIsNewer(@TempDir Path dir) throws Exception {
        Path source = Files.writeString(dir.resolve("white.frag"), FRAGMENT);
        var module = new ShaderModule(device, ShaderType.FRAGMENT_SHADER, source.toString());
        File spv = new File(source + ".spv");
        assertTrue(spv.exists());
        // Reads the first four bytes as a little-endian int and compares them with a fixed header
        // value.
        assertEquals(0x07230203, ByteBuffer.wrap(module.getBytes()).order(ByteOrder.LITTLE_ENDIAN).getInt());
        assertArrayEquals(module.getBytes(), Files.readAllBytes(spv.toPath()));
        module.cleanup();

        // An older source is not compiled again, even when it no longer compiles.
        Files.writeString(source, FRAGMENT.replace("vec4(1.0);", "vec4(1.0)"));
        // The missing semicolon breaks the source; moving its time 10 s before the cache's keeps
        // it from being compiled.
        assertTrue(source.toFile().setLastModified(spv.lastModified() - 10_000));
        module = new ShaderModule(device, ShaderType.FRAGMENT_SHADER, source.toString());
        assertArrayEquals(Files.readAllBytes(spv.toPath()), module.getBytes());
        module.cleanup();

        // A newer source is compiled, and shaderc's error names the file.
        assertTrue(source.toFile().setLastModified(spv.lastModified() + 10_000));
        var error = assertThrows(RuntimeException.class,
                () -> new ShaderModule(device, ShaderType.FRAGMENT_SHADER, source.toString()));
        assertTrue(error.getMessage().startsWith("Failed to compile shader white.frag: white.frag:3: error"), error.getMessage());
    }

    @Test
    void refusesAMissingFile(@TempDir Path dir) {
        String missing = dir.resolve("missing.vert").toString();
        var error = assertThrows(RuntimeException.class, () -> new ShaderModule(device, ShaderType.VERTEX_SHADER, missing));
        assertEquals("Invalid shader file path: " + missing, error.getMessage());
    }
}
