/*
 * Gives names to the Vulkan 1.0 pipeline stage bits, and mask folds any number of them into the
 * single int that Vulkan stage-mask fields take. Because every value is one bit, OR-ing never
 * mixes up stages, and any mask can be split back into its stages.
 */
package core.enums;

import static org.lwjgl.vulkan.VK10.*;

/**
 * Bit mask of pipeline stages, used by barriers, subpass dependencies and semaphore waits.
 * <p><br>Flag bits can be combined.</p>
 */
public enum PipelineStage {
    TOP_OF_PIPE                     (VK_PIPELINE_STAGE_TOP_OF_PIPE_BIT),
    DRAW_INDIRECT                   (VK_PIPELINE_STAGE_DRAW_INDIRECT_BIT),
    VERTEX_INPUT                    (VK_PIPELINE_STAGE_VERTEX_INPUT_BIT),
    VERTEX_SHADER                   (VK_PIPELINE_STAGE_VERTEX_SHADER_BIT),
    TESSELLATION_CONTROL_SHADER     (VK_PIPELINE_STAGE_TESSELLATION_CONTROL_SHADER_BIT),
    TESSELLATION_EVALUATION_SHADER  (VK_PIPELINE_STAGE_TESSELLATION_EVALUATION_SHADER_BIT),
    GEOMETRY_SHADER                 (VK_PIPELINE_STAGE_GEOMETRY_SHADER_BIT),
    FRAGMENT_SHADER                 (VK_PIPELINE_STAGE_FRAGMENT_SHADER_BIT),
    EARLY_FRAGMENT_TESTS            (VK_PIPELINE_STAGE_EARLY_FRAGMENT_TESTS_BIT),
    LATE_FRAGMENT_TESTS             (VK_PIPELINE_STAGE_LATE_FRAGMENT_TESTS_BIT),
    COLOR_ATTACHMENT_OUTPUT         (VK_PIPELINE_STAGE_COLOR_ATTACHMENT_OUTPUT_BIT),
    COMPUTE_SHADER                  (VK_PIPELINE_STAGE_COMPUTE_SHADER_BIT),
    TRANSFER                        (VK_PIPELINE_STAGE_TRANSFER_BIT),
    BOTTOM_OF_PIPE                  (VK_PIPELINE_STAGE_BOTTOM_OF_PIPE_BIT),
    HOST                            (VK_PIPELINE_STAGE_HOST_BIT),
    /**
     * ALL_GRAPHICS and ALL_COMMANDS are single bits that each stand for a whole group of stages;
     * they are not ORs of the bits above.
     */
    ALL_GRAPHICS                    (VK_PIPELINE_STAGE_ALL_GRAPHICS_BIT),
    ALL_COMMANDS                    (VK_PIPELINE_STAGE_ALL_COMMANDS_BIT);

    /**
     * Raw Vulkan stage bit. Each constant is a distinct single bit.
     */
    public final int bit;

    PipelineStage(int bit) {
        this.bit = bit;
    }

    /**
     * ORs the stages; no arguments gives 0.
     */
    public static int mask(PipelineStage... stages) {
        // For example, mask(COLOR_ATTACHMENT_OUTPUT, EARLY_FRAGMENT_TESTS) gives 0x400 | 0x100 =
        // 0x500. Passing the same stage twice does not change the result.
        int result = 0;
        for (PipelineStage stage : stages)
            result |= stage.bit;
        return result;
    }
}
