#version 450

layout(location = 0) in vec3 position;
layout(location = 1) in vec2 uv;

layout(set = 0, binding = 0) uniform Matrices {
    mat4 projectionViewModel;
};

layout(location = 0) out vec2 fragUv;

void main() {
    gl_Position = projectionViewModel * vec4(position, 1.0);
    fragUv = uv;
}
