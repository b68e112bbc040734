#version 330
uniform sampler2D InSampler;
#moj_import <minecraft:globals.glsl>
out vec4 fragColor;

// Sparse grid: eight taps on an 8x8 grid, no two in a row, column or diagonal, for wide footprints.
#define GRID_SAMPLES 8
const vec2 GRID[GRID_SAMPLES] = vec2[](vec2(-0.4375, -0.4375), vec2(0.0625, -0.3125), vec2(0.4375, -0.1875),
        vec2(0.1875, -0.0625), vec2(-0.1875, 0.0625), vec2(0.3125, 0.1875), vec2(-0.3125, 0.3125), vec2(-0.0625, 0.4375));
#moj_import <renderscale:grid.glsl>
