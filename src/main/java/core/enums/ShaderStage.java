package core.enums;

import static org.lwjgl.vulkan.VK10.*;

/** Shader stages that can access a descriptor. Stages can be combined. */
public enum ShaderStage {
    VERTEX                  (VK_SHADER_STAGE_VERTEX_BIT),
    TESSELLATION_CONTROL    (VK_SHADER_STAGE_TESSELLATION_CONTROL_BIT),
    TESSELLATION_EVALUATION (VK_SHADER_STAGE_TESSELLATION_EVALUATION_BIT),
    GEOMETRY                (VK_SHADER_STAGE_GEOMETRY_BIT),
    FRAGMENT                (VK_SHADER_STAGE_FRAGMENT_BIT),
    COMPUTE                 (VK_SHADER_STAGE_COMPUTE_BIT),
    ALL_GRAPHICS            (VK_SHADER_STAGE_ALL_GRAPHICS);

    /**
     * Raw Vulkan stage bit.
     */
    public final int value;

    ShaderStage(int value) {
        this.value = value;
    }
}
