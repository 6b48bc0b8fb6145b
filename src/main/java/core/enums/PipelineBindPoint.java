/*
 * Maps graphics and compute bind points to the Vulkan integer each constant carries.
 */
package core.enums;

import static org.lwjgl.vulkan.VK10.*;

public enum PipelineBindPoint {
    GRAPHICS    (VK_PIPELINE_BIND_POINT_GRAPHICS),
    COMPUTE     (VK_PIPELINE_BIND_POINT_COMPUTE);

    public final int value;

    PipelineBindPoint(int value) {
        this.value = value;
    }
}
