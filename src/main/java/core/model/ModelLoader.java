/*
 * Imports a model file through Assimp and turns it into a Model uploaded to the device. loadModel
 * checks that both paths exist, ORs the chosen post-processing bits into one mask and imports the
 * scene. It then converts every material and every mesh into plain Java data, releases the native
 * scene and builds the Model from the copies. The three-argument overload applies a fixed set of
 * six steps. processMaterial and processMesh read from the live scene, so they must finish before
 * aiReleaseImport.
 */
package core.model;

import core.Device;

import java.io.File;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import org.joml.Vector4f;
import org.lwjgl.assimp.AIColor4D;
import org.lwjgl.assimp.AIFace;
import org.lwjgl.assimp.AIMaterial;
import org.lwjgl.assimp.AIMesh;
import org.lwjgl.assimp.AIScene;
import org.lwjgl.assimp.AIString;
import org.lwjgl.assimp.AIVector3D;
import org.lwjgl.assimp.Assimp;

public class ModelLoader {

    /**
     * Assimp post-processing step bits, OR-ed into the flags of aiImportFile.
     */
    public enum FlagBits {
        CalcTangentSpace        (Assimp.aiProcess_CalcTangentSpace),
        JoinIdenticalVertices   (Assimp.aiProcess_JoinIdenticalVertices),
        MakeLeftHanded          (Assimp.aiProcess_MakeLeftHanded),
        Triangulate             (Assimp.aiProcess_Triangulate),
        RemoveComponent         (Assimp.aiProcess_RemoveComponent),
        GenNormals              (Assimp.aiProcess_GenNormals),
        GenSmoothNormals        (Assimp.aiProcess_GenSmoothNormals),
        SplitLargeMeshes        (Assimp.aiProcess_SplitLargeMeshes),
        PreTransformVertices    (Assimp.aiProcess_PreTransformVertices),
        LimitBoneWeights        (Assimp.aiProcess_LimitBoneWeights),
        ValidateDataStructure   (Assimp.aiProcess_ValidateDataStructure),
        ImproveCacheLocality    (Assimp.aiProcess_ImproveCacheLocality),
        RemoveRedundantMaterials(Assimp.aiProcess_RemoveRedundantMaterials),
        FixInfacingNormals      (Assimp.aiProcess_FixInfacingNormals),
        PopulateArmatureData    (Assimp.aiProcess_PopulateArmatureData),
        SortByPType             (Assimp.aiProcess_SortByPType),
        FindDegenerates         (Assimp.aiProcess_FindDegenerates),
        FindInvalidData         (Assimp.aiProcess_FindInvalidData),
        GenUVCoords             (Assimp.aiProcess_GenUVCoords),
        TransformUVCoords       (Assimp.aiProcess_TransformUVCoords),
        FindInstances           (Assimp.aiProcess_FindInstances),
        OptimizeMeshes          (Assimp.aiProcess_OptimizeMeshes),
        OptimizeGraph           (Assimp.aiProcess_OptimizeGraph),
        FlipUVs                 (Assimp.aiProcess_FlipUVs),
        FlipWindingOrder        (Assimp.aiProcess_FlipWindingOrder),
        SplitByBoneCount        (Assimp.aiProcess_SplitByBoneCount),
        Debone                  (Assimp.aiProcess_Debone),
        GlobalScale             (Assimp.aiProcess_GlobalScale),
        EmbedTextures           (Assimp.aiProcess_EmbedTextures),
        ForceGenNormals         (Assimp.aiProcess_ForceGenNormals),
        DropNormals             (Assimp.aiProcess_DropNormals),
        GenBoundingBoxes        (Assimp.aiProcess_GenBoundingBoxes);

        public final int bit;

        FlagBits(int bit) {
            this.bit = bit;
        }
    }

    /**
     * Among the defaults, Triangulate makes every face three indices, so the flattened index list
     * reads as triangles. PreTransformVertices bakes node transforms into the vertices, which
     * matters because only mesh data is read, never the node tree.
     */
    public static Model loadModel(
            final Device device,
            final String filePath,
            final String textureDir
    ) {
        return loadModel(
                device, filePath, textureDir,
                FlagBits.GenSmoothNormals,
                FlagBits.JoinIdenticalVertices,
                FlagBits.Triangulate,
                FlagBits.FixInfacingNormals,
                FlagBits.CalcTangentSpace,
                FlagBits.PreTransformVertices
        );
    }

    public static Model loadModel(
            final Device device,
            final String filePath,
            final String textureDir,
            final FlagBits... flags
    ) {
        if (!new File(filePath).exists())
            throw new RuntimeException("Invalid file path for model: " + filePath);
        if (!new File(textureDir).exists())
            throw new RuntimeException("Invalid texture directory for model: " + filePath);
        
        // Duplicate flags OR to the same bit, and no flags give mask 0, meaning Assimp applies no
        // post-processing steps.
        int flagMask = 0;
        for (final FlagBits bit : flags)
            flagMask |= bit.bit;
        
        final AIScene aiScene = Assimp.aiImportFile(filePath, flagMask);
        // Assimp returns null when import fails, and that is turned here into an unchecked
        // exception.
        if (aiScene == null)
            throw new RuntimeException("Assimp failed to load the model with path: " + filePath);
        
        final List<Model.RawModelData> rawModelDataList = new ArrayList<>();
        final List<Model.Material> materialList = new ArrayList<>();
        
        // Materials are converted in scene order, so a mesh's materialIndex stays valid as an
        // index into materialList.
        final int numMaterials = aiScene.mNumMaterials();
        for (int i = 0; i < numMaterials; i++) {
            final AIMaterial aiMaterial = AIMaterial.create(aiScene.mMaterials().get(i));
            materialList.add(processMaterial(aiMaterial, textureDir));
        }
        
        final int numMeshes = aiScene.mNumMeshes();
        for (int i = 0; i < numMeshes; i++) {
            // AIMesh.create wraps the native pointer without copying, which is why processMesh
            // copies into Java arrays before the release below.
            final AIMesh aiMesh = AIMesh.create(aiScene.mMeshes().get(i));
            rawModelDataList.add(processMesh(aiMesh));
        }
        
        // Frees the native scene; every wrapper created above points into it, so none of them may
        // be touched after this call.
        Assimp.aiReleaseImport(aiScene);
        
        return new Model(device, rawModelDataList, materialList);
    }

    private static Model.Material processMaterial(
            final AIMaterial aiMaterial,
            final String textureDir
    ) {
        // Falls back to the shared magenta default when the diffuse colour key is absent.
        Vector4f diffuse = Model.Material.DEFAULT_COLOR;
        
        final AIColor4D aiDiffuse = AIColor4D.create();
        int result = Assimp.aiGetMaterialColor(aiMaterial, Assimp.AI_MATKEY_COLOR_DIFFUSE, Assimp.aiTextureType_NONE, 0, aiDiffuse);
        if (result == Assimp.aiReturn_SUCCESS)
            diffuse = new Vector4f(aiDiffuse.r(), aiDiffuse.g(), aiDiffuse.b(), aiDiffuse.a());
        
        final AIString aiTexturePath = AIString.create();
        // Only the first diffuse texture slot is read; the null arguments skip the mapping, UV
        // index, blend, op, map mode and flags outputs.
        Assimp.aiGetMaterialTexture(aiMaterial, Assimp.aiTextureType_DIFFUSE, 0, aiTexturePath, (IntBuffer) null, null, null, null, null, null);
        String texturePath = aiTexturePath.dataString();
        // A relative name is joined to textureDir, e.g. wood.png with directory textures gives
        // textures/wood.png on a slash-separated system; an empty name stays empty.
        if (texturePath.length() > 0)
            texturePath = textureDir + File.separator + texturePath;
        
        return new Model.Material(texturePath, diffuse);
    }

    private static Model.RawModelData processMesh(
            final AIMesh aiMesh
    ) {
        final AIVector3D.Buffer aiVertices = aiMesh.mVertices();
        // Channel 0 is the only UV set read; it is null when the mesh has none, which the loop
        // below replaces with zeros.
        final AIVector3D.Buffer aiTexCoords = aiMesh.mTextureCoords(0);
        
        final int numVertices = aiMesh.mNumVertices();
        final float[] position = new float[numVertices * 3];
        // Three components per vertex mirror Assimp's UVW layout; Model later keeps only the first
        // two.
        final float[] texCoords = new float[numVertices * 3];
        
        final int materialIndex = aiMesh.mMaterialIndex();

        for (int j = 0; j < numVertices; j++) {
            final AIVector3D aiVertex = aiVertices.get(j);

            position[j * 3] = aiVertex.x();
            position[j * 3 + 1] = aiVertex.y();
            position[j * 3 + 2] = aiVertex.z();

            if (aiTexCoords != null) {
                final AIVector3D aiUV = aiTexCoords.get(j);
                texCoords[j * 3] = aiUV.x();
                texCoords[j * 3 + 1] = aiUV.y();
                texCoords[j * 3 + 2] = aiUV.z();
            } else {
                texCoords[j * 3] = 0;
                texCoords[j * 3 + 1] = 0;
                texCoords[j * 3 + 2] = 0;
            }
        }

        // Faces are flattened in order. With Triangulate each adds three indices, e.g. 12 faces
        // give 36, but without it, polygon faces of other sizes land in the same list unmarked.
        final int numFaces = aiMesh.mNumFaces();
        final AIFace.Buffer aiFaces = aiMesh.mFaces();
        final List<Integer> indices = new ArrayList<>();

        for (int j = 0; j < numFaces; j++) {
            final AIFace aiFace = aiFaces.get(j);
            final IntBuffer indexBuffer = aiFace.mIndices();
            final int numIndices = aiFace.mNumIndices();

            for (int k = 0; k < numIndices; k++)
                indices.add(indexBuffer.get(k));
        }

        // The boxed list is unboxed to an int array matching the 32-bit index buffer that Model
        // builds.
        return new Model.RawModelData(
                position,
                texCoords,
                indices.stream().mapToInt(Integer::intValue).toArray(),
                materialIndex
        );
    }
}
