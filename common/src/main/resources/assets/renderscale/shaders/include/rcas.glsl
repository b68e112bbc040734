// FSR1 RCAS, robust contrast-adaptive sharpening, ported from AMD FidelityFX FSR1 (MIT). A cross
// of five texels
//     b
//   d e f
//     h
// gives a negative lobe for the ring, as strong as it can be without pushing any channel of e
// outside 0..1, capped at FSR_RCAS_LIMIT. FSR_RCAS_DENOISE weakens it where e looks like noise;
// RENDERSCALE_SHARPNESS blends the result with the unsharpened e by that amount.
#moj_import <renderscale:fsr.glsl>

#define FSR_RCAS_LIMIT (0.25 - (1.0 / 16.0))
// Sharpness in stops below the strongest.
#define FSR_RCAS_STOPS 0.2

vec3 FsrRcas(vec2 fragCoord) {
    ivec2 size = textureSize(InSampler, 0);
    ivec2 p = ivec2(fragCoord);
    FH3 b = FsrLoad(p + ivec2(0, -1), size), d = FsrLoad(p + ivec2(-1, 0), size), e = FsrLoad(p, size);
    FH3 f = FsrLoad(p + ivec2(1, 0), size), h = FsrLoad(p + ivec2(0, 1), size);
    FH3 mn4 = min(min(b, d), min(f, h)), mx4 = max(max(b, d), max(f, h));
    // How far the lobe may go before e would clip at 0 or at 1, per channel.
    FH3 hitMin = min(mn4, e) / max(FH(4.0) * mx4, FH3(FSR_EPSILON));
    FH3 hitMax = (FH(1.0) - max(mx4, e)) / min(FH(4.0) * mn4 - FH(4.0), FH3(-FSR_EPSILON));
    FH3 lobeRGB = max(-hitMin, hitMax);
    FH lobe = max(FH(-FSR_RCAS_LIMIT), min(max(max(lobeRGB.r, lobeRGB.g), lobeRGB.b), FH(0.0))) * FH(exp2(-FSR_RCAS_STOPS));
#ifdef FSR_RCAS_DENOISE
    // Noise: e's distance from its ring's mean against the cross's luma range.
    FH bL = FsrLuma(b), dL = FsrLuma(d), eL = FsrLuma(e), fL = FsrLuma(f), hL = FsrLuma(h);
    FH range = max(max(max(bL, dL), max(eL, fL)), hL) - min(min(min(bL, dL), min(eL, fL)), hL);
    FH nz = clamp(abs(FH(0.25) * (bL + dL + fL + hL) - eL) / max(range, FH(FSR_EPSILON)), FH(0.0), FH(1.0));
    lobe *= FH(-0.5) * nz + FH(1.0);
#endif
    FH3 pix = (lobe * (b + d + f + h) + e) / (FH(4.0) * lobe + FH(1.0));
#ifdef RENDERSCALE_SHARPNESS
    pix = mix(e, pix, FH(RENDERSCALE_SHARPNESS));
#endif
    return vec3(pix);
}
