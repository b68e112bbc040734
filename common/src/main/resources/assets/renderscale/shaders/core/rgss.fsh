#version 330
uniform sampler2D InSampler;
#moj_import <minecraft:globals.glsl>
out vec4 fragColor;

// Rotated grid: four taps, one in each row and column of a 4x4 grid.
#define GRID_SAMPLES 4
const vec2 GRID[GRID_SAMPLES] = vec2[](vec2(0.125, 0.375), vec2(0.375, -0.125), vec2(-0.125, -0.375), vec2(-0.375, 0.125));
#moj_import <renderscale:grid.glsl>
