package core.shader;

import org.lwjgl.util.shaderc.Shaderc;

/**
 * Shader kinds that ShaderModule compiles. TESSELATION_SHADER is the tessellation control stage.
 */
public enum ShaderType {
    COMPUTE_SHADER                  (Shaderc.shaderc_compute_shader),
    FRAGMENT_SHADER                 (Shaderc.shaderc_fragment_shader),
    VERTEX_SHADER                   (Shaderc.shaderc_vertex_shader),
    TESSELATION_SHADER              (Shaderc.shaderc_tess_control_shader),
    TESSELATION_EVALUATION_SHADER   (Shaderc.shaderc_tess_evaluation_shader);

    /**
     * The shaderc shader kind passed to shaderc_compile_into_spv.
     */
    private final int value;

    ShaderType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
