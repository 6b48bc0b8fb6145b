/*
 * Holds a set of meshes uploaded to device memory, plus a transform for drawing them. The
 * constructor copies the mesh and material lists. For each mesh it fills a mapped vertex buffer
 * with interleaved x, y, z, u, v floats and a mapped index buffer with 32-bit indices, so buffer
 * index i always belongs to mesh i. recordDrawCommands replays those pairs as one indexed draw per
 * mesh, and cleanup releases every buffer.
 */
package core.model;

import core.Device;
import core.command.CommandBuffer;
import core.enums.BufferUsage;
import core.resources.DataBuffer;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.vulkan.VK10;

public class Model {

    /**
     * Positions and texture coordinates both use three floats per vertex; materialIndex points
     * into the material list and is kept but never read by Model.
     */
    public record RawModelData(float[] position, float[] textureCoords, int[] indices, int materialIndex) {}

    public record Material(String texturePath, Vector4f diffuseColor) {

        /**
         * Opaque magenta (1, 0, 1, 1), held as one shared mutable instance, so changing it through
         * any material changes it for every material that uses it.
         */
        public static final Vector4f DEFAULT_COLOR = new Vector4f(1, 0, 1, 1);

        public Material() {
            this(null, DEFAULT_COLOR);
        }
    }

    private final List<RawModelData> meshDataList;
    private final List<Material> materialList;
    private final List<DataBuffer> vertexBuffers;
    private final List<DataBuffer> indexBuffers;

    private final Matrix4f modelMatrix;
    
    private Vector3f position;
    
    private Quaternionf rotation;
    
    private Vector3f scale;
    
    public Model(
            final Device device,
            final List<RawModelData> modelData,
            final List<Material> materialData
    ) {
        meshDataList = new ArrayList<>();
        meshDataList.addAll(modelData);
        
        materialList = new ArrayList<>();
        materialList.addAll(materialData);
        
        vertexBuffers = new ArrayList<>();
        indexBuffers = new ArrayList<>();
        
        long memoryPointer;
        
        for (final RawModelData meshData : modelData) {
            // Trailing floats that do not complete a triple are ignored; e.g. 12 floats give 4
            // vertices and a 20-float vertex buffer.
            final int numVertices = meshData.position.length / 3;
            
            final float[] position = meshData.position;
            final float[] textureCoords = meshData.textureCoords;
        
            final DataBuffer vertexBuffer = new DataBuffer(device, numVertices * 5, Float.BYTES, BufferUsage.VERTEX_BUFFER, DataBuffer.FlagBits.NONE);
            memoryPointer = vertexBuffer.map();
            final FloatBuffer vertexBufferMemory = MemoryUtil.memFloatBuffer(memoryPointer, numVertices * 5);

            // Interleaved layout per vertex: x, y, z, u, v
            for (int i = 0; i < numVertices; i++) {
                vertexBufferMemory.put(position[i * 3]);
                vertexBufferMemory.put(position[i * 3 + 1]);
                vertexBufferMemory.put(position[i * 3 + 2]);
                // Only the first two of each three texture components are used, yet the stride of
                // 3 means textureCoords needs at least numVertices * 3 entries.
                vertexBufferMemory.put(textureCoords[i * 3]);
                vertexBufferMemory.put(textureCoords[i * 3 + 1]);
            }
            vertexBuffer.unmap();
            
            final DataBuffer indexBuffer = new DataBuffer(device, meshData.indices.length, Integer.BYTES, BufferUsage.INDEX_BUFFER, DataBuffer.FlagBits.NONE);
            memoryPointer = indexBuffer.map();
            final IntBuffer indexBufferMemory = MemoryUtil.memIntBuffer(memoryPointer, meshData.indices.length);
            indexBufferMemory.put(meshData.indices);
            indexBufferMemory.rewind();
            indexBuffer.unmap();
            
            vertexBuffers.add(vertexBuffer);
            indexBuffers.add(indexBuffer);
        }

        // Zero position, unit scale and identity rotation compose to the identity, so the matrix
        // starts consistent without calling updateMatrix.
        position = new Vector3f();
        scale = new Vector3f(1.0f);
        rotation = new Quaternionf();
        modelMatrix = new Matrix4f().identity();
    }

    public void setTransform(final Vector3f position, final Quaternionf rotation, final Vector3f scale) {
        setPosition(position);
        setRotation(rotation);
        setScale(scale);
        updateMatrix();
    }

    /**
     * Rebuilds the matrix from the stored position, rotation and scale; call it after mutating the
     * objects returned by the getters, since those are the live fields.
     */
    public void updateMatrix() {
        modelMatrix.translationRotateScale(position, rotation, scale);
    }

    public void recordDrawCommands(final CommandBuffer commandBuffer) {
        try (final MemoryStack stack = MemoryStack.stackPush()) {
            final int numMeshes = vertexBuffers.size();
            
            for (int i = 0; i < numMeshes; i++) {
                final DataBuffer vertexBuffer = vertexBuffers.get(i);
                final DataBuffer indexBuffer = indexBuffers.get(i);

                // Each mesh is bound at binding 0 with offset 0; the temporary handle arrays live
                // on the stack frame popped after the loop.
                VK10.vkCmdBindVertexBuffers(commandBuffer.getVkCommandBuffer(), 0, stack.longs(vertexBuffer.getVkBuffer()), stack.longs(0L));

                VK10.vkCmdBindIndexBuffer(commandBuffer.getVkCommandBuffer(), indexBuffer.getVkBuffer(), 0L, VK10.VK_INDEX_TYPE_UINT32);

                // The index count is the buffer's allocation size over four bytes, e.g. 144 bytes
                // give 36 indices, so it matches only while the allocation holds exactly the
                // written indices; UINT32 above matches the int indices.
                VK10.vkCmdDrawIndexed(commandBuffer.getVkCommandBuffer(), (int) indexBuffer.getAllocationSize() / Integer.BYTES, 1, 0, 0, 0);
            }
        }
    }

    /**
     * Frees every vertex and index buffer, but the lists still hold them, so recordDrawCommands
     * must not run afterwards.
     */
    public void cleanup() {
        vertexBuffers.forEach(DataBuffer::cleanup);
        indexBuffers.forEach(DataBuffer::cleanup);
    }

    public Vector3f getPosition() {
        return position;
    }

    /**
     * The vector is stored by reference, so the caller's later edits to it take effect only at the
     * next updateMatrix.
     */
    public void setPosition(Vector3f position) {
        this.position = position;
        updateMatrix();
    }

    public Vector3f getScale() {
        return scale;
    }

    public void setScale(Vector3f scale) {
        this.scale = scale;
        updateMatrix();
    }

    public Quaternionf getRotation() {
        return rotation;
    }

    public void setRotation(Quaternionf rotation) {
        this.rotation = rotation;
        updateMatrix();
    }

    public List<RawModelData> getMeshDataList() {
        return meshDataList;
    }

    public List<Material> getMaterialList() {
        return materialList;
    }

    public List<DataBuffer> getVertexBuffers() {
        return vertexBuffers;
    }

    public List<DataBuffer> getIndexBuffers() {
        return indexBuffers;
    }

    public Matrix4f getModelMatrix() {
        return modelMatrix;
    }
}
