#version 450

layout(location = 0) in vec2 fragUv;

layout(set = 0, binding = 1) uniform sampler2D textureSampler;

layout(location = 0) out vec4 color;

void main() {
    color = texture(textureSampler, fragUv);
}
