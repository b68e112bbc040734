// Grid downsampling: averages bilinear taps at GRID_SAMPLES offsets GRID, in target pixels from
// the target pixel's centre, so the taps spread over its whole footprint in the source.
void main() {
    vec3 sum = vec3(0.0);
    for (int i = 0; i < GRID_SAMPLES; i++) sum += texture(InSampler, (gl_FragCoord.xy + GRID[i]) / ScreenSize).rgb;
    fragColor = vec4(sum / float(GRID_SAMPLES), 1.0);
}
