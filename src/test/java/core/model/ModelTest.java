/*
 * Writes a small OBJ file and its material file to a temporary folder, loads them, and checks the
 * per-mesh arrays, the materials, and the interleaved vertex and index buffers. It also checks the
 * error messages for a missing model file and a missing texture folder, and the order in which
 * position, rotation and scale make up the model matrix.
 */
package core.model;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.system.MemoryUtil;

import static core.Vulkan.device;
import static org.junit.jupiter.api.Assertions.*;

class ModelTest {

    @Test
    void loadsEachMeshWithItsMaterial(@TempDir Path dir) throws Exception {
        // Two materials: one with only a diffuse colour and one with a diffuse texture.
        Files.writeString(dir.resolve("two.mtl"), """
                newmtl plain
                Kd 0.25 0.5 0.75
                newmtl textured
                Kd 1 1 1
                map_Kd wood.png
                """);
        // OBJ indices are 1-based; the quad uses vertices 4 to 7 with texture coordinates 1, 2, 4
        // and 3, in that order.
        Files.writeString(dir.resolve("two.obj"), """
                mtllib two.mtl
                v 0 0 0
                v 1 0 0
                v 0 1 0
                v 2 0 0
                v 3 0 0
                v 3 1 0
                v 2 1 0
                vt 0 0
                vt 1 0
                vt 0 1
                vt 1 1
                o triangle
                usemtl plain
                f 1/1 2/2 3/3
                o quad
                usemtl textured
                f 4/1 5/2 6/4 7/3
                """);
        Model model = ModelLoader.loadModel(device, dir.resolve("two.obj").toString(), dir.toString());

        List<Model.RawModelData> meshes = model.getMeshDataList();
        assertEquals(2, meshes.size());
        Model.RawModelData triangle = meshes.get(0);
        assertArrayEquals(new float[]{0, 0, 0, 1, 0, 0, 0, 1, 0}, triangle.position());
        // Texture coordinates are kept three floats per vertex, with the third always zero here.
        assertArrayEquals(new float[]{0, 0, 0, 1, 0, 0, 0, 1, 0}, triangle.textureCoords());
        assertArrayEquals(new int[]{0, 1, 2}, triangle.indices());
        Model.RawModelData quad = meshes.get(1);
        assertArrayEquals(new float[]{2, 0, 0, 3, 0, 0, 3, 1, 0, 2, 1, 0}, quad.position());
        // Face 4/1 5/2 6/4 7/3 gives the corners UVs (0,0), (1,0), (1,1) and (0,1).
        assertArrayEquals(new float[]{0, 0, 0, 1, 0, 0, 1, 1, 0, 0, 1, 0}, quad.textureCoords());
        // The four-sided face is split into two triangles that share the first corner: 0,1,2 and
        // 0,2,3.
        assertArrayEquals(new int[]{0, 1, 2, 0, 2, 3}, quad.indices());

        Model.Material plain = model.getMaterialList().get(triangle.materialIndex());
        // The three Kd values gain an alpha of 1.
        assertEquals(new Vector4f(0.25f, 0.5f, 0.75f, 1), plain.diffuseColor());
        // A material with no map_Kd has an empty texture path.
        assertEquals("", plain.texturePath());
        Model.Material textured = model.getMaterialList().get(quad.materialIndex());
        // The texture name is joined to the texture folder with the platform separator.
        assertEquals(dir + File.separator + "wood.png", textured.texturePath());

        // Each vertex is laid out as x, y, z, u, v, and the indices follow as 32-bit ints.
        var vertices = MemoryUtil.memFloatBuffer(model.getVertexBuffers().get(1).map(), 20);
        float[] laidOut = new float[20];
        vertices.get(laidOut);
        // The third vertex, for example, is (3, 1, 0) with UV (1, 1), taken from face entry 6/4.
        assertArrayEquals(new float[]{2, 0, 0, 0, 0, 3, 0, 0, 1, 0, 3, 1, 0, 1, 1, 2, 1, 0, 0, 1}, laidOut);
        var indices = MemoryUtil.memIntBuffer(model.getIndexBuffers().get(1).map(), 6);
        int[] indexData = new int[6];
        indices.get(indexData);
        // The index buffer holds the same six indices as the mesh data.
        assertArrayEquals(quad.indices(), indexData);
        model.cleanup();
    }

    @Test
    void refusesMissingModelAndTextureFolder(@TempDir Path dir) throws Exception {
        String missingModel = dir.resolve("missing.obj").toString();
        // The model path is checked before anything is read.
        var error = assertThrows(RuntimeException.class, () -> ModelLoader.loadModel(device, missingModel, dir.toString()));
        assertEquals("Invalid file path for model: " + missingModel, error.getMessage());

        // Files.writeString returns the path it wrote, so model holds the file's path as a string.
        String model = Files.writeString(dir.resolve("empty.obj"), "v 0 0 0\n").toString();
        // The model file exists here, so the failure comes from the texture folder that does not
        // exist.
        error = assertThrows(RuntimeException.class, () -> ModelLoader.loadModel(device, model, dir.resolve("nowhere").toString()));
        assertTrue(error.getMessage().startsWith("Invalid texture directory for model"));
    }

    @Test
    void transformIsTranslationTimesRotationTimesScale() {
        // A model with no meshes and no materials is enough to test the transform.
        var model = new Model(device, List.of(), List.of());
        var position = new Vector3f(1, 2, 3);
        // A quarter turn about Z maps +X onto +Y.
        var rotation = new Quaternionf().rotateZ((float) Math.PI / 2);
        model.setTransform(position, rotation, new Vector3f(2, 1, 1));

        // (1, 0, 0) is scaled to (2, 0, 0), turned to (0, 2, 0), then moved to (1, 4, 3).
        var point = model.getModelMatrix().transformPosition(new Vector3f(1, 0, 0));
        // Compared with a tolerance, since the float rotation is not exact.
        assertTrue(point.equals(new Vector3f(1, 4, 3), 1e-5f));
    }
}
