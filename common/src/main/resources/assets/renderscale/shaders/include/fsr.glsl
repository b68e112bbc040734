// Texel loads and luma shared by EASU and RCAS; InSampler is read with clamping at the edges.
FH3 FsrLoad(ivec2 p, ivec2 size) {
    return FH3(texelFetch(InSampler, clamp(p, ivec2(0), size - 1), 0).rgb);
}

// FSR's luma approximation: 0.5 blue + 0.5 red + green.
FH FsrLuma(FH3 c) {
    return c.b * FH(0.5) + (c.r * FH(0.5) + c.g);
}
