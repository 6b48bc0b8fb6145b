/*
 * Turns a shader source file into a Vulkan shader module and caches the SPIR-V next to the source.
 * The constructor first calls compile, which fills byteCode and bytes either from the cached .spv
 * or by compiling with shaderc and writing the cache. It then hands byteCode to
 * vkCreateShaderModule. cleanup frees the native byteCode and destroys the module.
 */
package core.shader;

import core.Device;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.LongBuffer;
import java.nio.file.Files;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.util.shaderc.Shaderc;
import org.lwjgl.vulkan.VkShaderModuleCreateInfo;
import org.tinylog.Logger;

import static core.utils.VulkanUtils.vkCheck;
import static org.lwjgl.vulkan.VK10.*;

public class ShaderModule {

    private final Device device;
    private final ShaderType type;
    private final String filePath;
    /**
     * Native memory from MemoryUtil.memAlloc in both branches of compile; this object owns it and
     * releases it only in cleanup.
     */
    private ByteBuffer byteCode;
    /**
     * A Java heap copy of the SPIR-V, returned by getBytes.
     */
    private byte[] bytes;
    private final long vkShaderModule;

    public ShaderModule(Device device, ShaderType type, String filePath) {
        this.device = device;
        this.type = type;
        this.filePath = filePath;

        // Must run before the create info is built, since pCode reads byteCode.
        compile();

        try(MemoryStack stack = MemoryStack.stackPush()) {
            VkShaderModuleCreateInfo createInfo = VkShaderModuleCreateInfo.calloc(stack)
                    .sType(VK_STRUCTURE_TYPE_SHADER_MODULE_CREATE_INFO)
                    .pCode(byteCode);

            LongBuffer pShaderModule = stack.mallocLong(1);
            vkCheck(vkCreateShaderModule(device.getVkDevice(), createInfo, null, pShaderModule),
                    "Failed to create shader module");
            vkShaderModule = pShaderModule.get(0);
        }
    }

    private void compile() {
        try {
            File shaderFile = new File(filePath);
            File spvFile = new File(filePath + ".spv");
            // The cache is reused when the .spv is at least as new as the source. If the source is
            // missing, File.lastModified returns 0, so an existing .spv is still loaded. If both
            // files are missing, the read of the source throws and ends in the RuntimeException
            // below.
            if(spvFile.exists() && shaderFile.lastModified() <= spvFile.lastModified()) {
                Logger.debug("Shader [{}] already compiled, loading compiled version [{}]",
                        shaderFile.getPath(),
                        spvFile.getPath());
                bytes = Files.readAllBytes(spvFile.toPath());
                byteCode = MemoryUtil.memAlloc(bytes.length);
                byteCode.put(bytes);
                // flip sets position to 0 and limit to the byte count, so pCode sees the whole
                // code.
                byteCode.flip();
            } else {
                String sourceCode = new String(Files.readAllBytes(shaderFile.toPath()));
                long compiler = Shaderc.shaderc_compiler_initialize();
                long options = Shaderc.shaderc_compile_options_initialize();
                // Compiles for the stage given by the ShaderType value, using the file name for
                // diagnostics and "main" as the entry point.
                long result = Shaderc.shaderc_compile_into_spv(
                        compiler,
                        sourceCode,
                        type.getValue(),
                        shaderFile.getName(),
                        "main",
                        options
                );

                if(Shaderc.shaderc_result_get_compilation_status(result) != Shaderc.shaderc_compilation_status_success) {
                    throw new RuntimeException("Failed to compile shader " + shaderFile.getName() + ": " +
                            Shaderc.shaderc_result_get_error_message(result));
                }

                // This buffer points into memory owned by the result, so its contents are copied
                // into bytes before the result is released.
                byteCode = Shaderc.shaderc_result_get_bytes(result);
                if(byteCode == null) {
                    throw new RuntimeException("Failed to get bytecode of shader " + shaderFile.getName());
                }

                bytes = new byte[byteCode.remaining()];
                byteCode.get(bytes);

                // Copy into memory owned by this module so cleanup() can free it
                Shaderc.shaderc_result_release(result);
                byteCode = MemoryUtil.memAlloc(bytes.length);
                byteCode.put(bytes);

                Shaderc.shaderc_compile_options_release(options);
                Shaderc.shaderc_compiler_release(compiler);

                Logger.debug("Compiling [{}] to [{}]",
                        shaderFile.getPath(),
                        spvFile.getPath());
                // Writing the cache updates the .spv modification time, so the next run takes the
                // cached branch unless the source changes.
                Files.write(spvFile.toPath(), bytes);
                // The flip comes after put, leaving position 0 and the limit at the code size for
                // vkCreateShaderModule.
                byteCode.flip();
            }
        } catch (IOException ioException) {
            // Any IOException, whether from reading either file or from writing the cache, is
            // reported with this path message, and the original exception is not attached.
            throw new RuntimeException("Invalid shader file path: " + filePath);
        }
    }

    public void cleanup() {
        Logger.debug("Destroying shader module");
        // The code can be freed before the module is destroyed because Vulkan does not keep pCode
        // after vkCreateShaderModule returns.
        MemoryUtil.memFree(byteCode);
        vkDestroyShaderModule(device.getVkDevice(), vkShaderModule, null);
    }


    public Device getDevice() {
        return device;
    }

    public ShaderType getType() {
        return type;
    }

    public String getFilePath() {
        return filePath;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public long getVkShaderModule() {
        return vkShaderModule;
    }


}
