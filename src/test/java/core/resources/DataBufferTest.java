/*
 * Writes floats, ints and a matrix into one uniform buffer at given byte offsets and reads them
 * back through the mapped memory. Each populate overwrites only its own bytes, and each check
 * re-maps the buffer and views it as floats or ints.
 */
package core.resources;

import core.enums.BufferUsage;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;
import org.lwjgl.system.MemoryUtil;

import static core.Vulkan.device;
import static org.junit.jupiter.api.Assertions.*;

class DataBufferTest {

    @Test
    void populatesFloatsIntsAndMatricesAtByteOffsets() {
        // Thirty-two floats of four bytes each, more than the 16 floats the matrix needs.
        var buffer = new DataBuffer(device, 32, Float.BYTES, BufferUsage.UNIFORM_BUFFER, DataBuffer.FlagBits.NONE);

        // Byte offset 8 is float index 2, so the values land in floats 2 and 3.
        buffer.populate(new float[]{1.5f, 2.5f}, 8);
        var floats = MemoryUtil.memFloatBuffer(buffer.map(), 4);
        assertEquals(1.5f, floats.get(2));
        assertEquals(2.5f, floats.get(3));

        // Byte offset 4 is int index 1, so the ints cover bytes 4 to 11 and overwrite the 1.5f
        // written at byte 8.
        buffer.populate(new int[]{7, -9}, 4);
        var ints = MemoryUtil.memIntBuffer(buffer.map(), 3);
        assertEquals(7, ints.get(1));
        assertEquals(-9, ints.get(2));

        // A matrix is written column-major at offset 0: the translation ends up in floats 12 to 14.
        buffer.populate(new Matrix4f().translation(4, 5, 6));
        floats = MemoryUtil.memFloatBuffer(buffer.map(), 16);
        assertEquals(4, floats.get(12));
        assertEquals(5, floats.get(13));
        assertEquals(6, floats.get(14));
        // The matrix's w component in float 15 stays 1 for a translation.
        assertEquals(1, floats.get(15));
        buffer.cleanup();
    }
}
