#version 420
#moj_import <renderscale:fsr_types.glsl>
uniform sampler2D InSampler;
#moj_import <minecraft:globals.glsl>
out vec4 fragColor;
#moj_import <renderscale:easu.glsl>

void main() {
    fragColor = vec4(FsrEasu(gl_FragCoord.xy), 1.0);
}
