/*
 * Runs the example end to end: loads the cube model, draws five frames while polling window events
 * before each, and expects no close request.
 */
package example;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.lwjgl.glfw.GLFW.*;

class ExampleTest {

    @Test
    @Timeout(120)
    void drawsTheShippedCubeForSomeFrames() {
        var example = new Example("example/cube.obj", "example");
        for (int frame = 0; frame < 5; frame++) {
            glfwPollEvents();
            example.drawFrame();
        }
        assertFalse(glfwWindowShouldClose(example.getWindow()));
        example.cleanup();
    }
}
