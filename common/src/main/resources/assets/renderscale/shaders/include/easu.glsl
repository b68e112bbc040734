// FSR1 EASU, edge-adaptive spatial upsampling, ported from AMD FidelityFX FSR1 (MIT). Twelve
// source texels around each output pixel:
//     b c
//   e f g h
//   i j k l
//     n o
// give an edge direction and length from their luma; each texel is weighted by a Lanczos-like
// lobe stretched along that edge, and the result is clamped to the range of f, g, j and k.
#moj_import <renderscale:fsr.glsl>

// Adds one bilinear corner's share of direction and length, from a cross of five lumas.
void EasuSet(inout FH2 dir, inout FH len, vec2 pp, int corner, FH lA, FH lB, FH lC, FH lD, FH lE) {
    FH w = FH(corner == 0 ? (1.0 - pp.x) * (1.0 - pp.y) : corner == 1 ? pp.x * (1.0 - pp.y)
            : corner == 2 ? (1.0 - pp.x) * pp.y : pp.x * pp.y);
    FH dirX = lD - lB;
    FH lenX = clamp(abs(dirX) / max(max(abs(lD - lC), abs(lC - lB)), FH(FSR_EPSILON)), FH(0.0), FH(1.0));
    FH dirY = lE - lA;
    FH lenY = clamp(abs(dirY) / max(max(abs(lE - lC), abs(lC - lA)), FH(FSR_EPSILON)), FH(0.0), FH(1.0));
    dir += FH2(dirX, dirY) * w;
    len += (lenX * lenX + lenY * lenY) * w;
}

void EasuTap(inout FH3 aC, inout FH aW, FH2 off, FH2 dir, FH2 len, FH lob, FH clp, FH3 c) {
    // Rotates the offset into the edge's frame and scales it anisotropically.
    FH2 v = FH2(off.x * dir.x + off.y * dir.y, off.x * -dir.y + off.y * dir.x) * len;
    FH d2 = min(v.x * v.x + v.y * v.y, clp);
    // (25/16 (2/5 d2 - 1)^2 - (25/16 - 1)) (lob d2 - 1)^2: a cheap windowed lobe.
    FH wB = FH(2.0 / 5.0) * d2 - FH(1.0);
    FH wA = lob * d2 - FH(1.0);
    wB *= wB;
    wA *= wA;
    wB = FH(25.0 / 16.0) * wB - FH(25.0 / 16.0 - 1.0);
    FH w = wB * wA;
    aC += c * w;
    aW += w;
}

vec3 FsrEasu(vec2 fragCoord) {
    ivec2 size = textureSize(InSampler, 0);
    // The output pixel's centre in source texels, less half a texel: fp is texel f, pp the
    // position between f, g, j and k.
    vec2 pp = fragCoord * vec2(size) / ScreenSize - 0.5;
    vec2 fp = floor(pp);
    pp -= fp;
    ivec2 p = ivec2(fp);
    FH3 b = FsrLoad(p + ivec2(0, -1), size), c = FsrLoad(p + ivec2(1, -1), size);
    FH3 e = FsrLoad(p + ivec2(-1, 0), size), f = FsrLoad(p, size);
    FH3 g = FsrLoad(p + ivec2(1, 0), size), h = FsrLoad(p + ivec2(2, 0), size);
    FH3 i = FsrLoad(p + ivec2(-1, 1), size), j = FsrLoad(p + ivec2(0, 1), size);
    FH3 k = FsrLoad(p + ivec2(1, 1), size), l = FsrLoad(p + ivec2(2, 1), size);
    FH3 n = FsrLoad(p + ivec2(0, 2), size), o = FsrLoad(p + ivec2(1, 2), size);
    FH bL = FsrLuma(b), cL = FsrLuma(c), eL = FsrLuma(e), fL = FsrLuma(f), gL = FsrLuma(g), hL = FsrLuma(h);
    FH iL = FsrLuma(i), jL = FsrLuma(j), kL = FsrLuma(k), lL = FsrLuma(l), nL = FsrLuma(n), oL = FsrLuma(o);

    FH2 dir = FH2(0.0);
    FH len = FH(0.0);
    EasuSet(dir, len, pp, 0, bL, eL, fL, gL, jL);
    EasuSet(dir, len, pp, 1, cL, fL, gL, hL, kL);
    EasuSet(dir, len, pp, 2, fL, iL, jL, kL, nL);
    EasuSet(dir, len, pp, 3, gL, jL, kL, lL, oL);

    // Normalises the direction; with none, the x axis.
    FH dirR = dir.x * dir.x + dir.y * dir.y;
    bool zero = dirR < FH(1.0 / 32768.0);
    dirR = zero ? FH(1.0) : inversesqrt(dirR);
    dir.x = zero ? FH(1.0) : dir.x;
    dir *= dirR;
    // Length from 0 (no edge) to 1 (a strong edge), squared.
    len = len * FH(0.5);
    len *= len;
    // Stretch is 1 along an axis and sqrt(2) on a diagonal.
    FH stretch = (dir.x * dir.x + dir.y * dir.y) / max(abs(dir.x), abs(dir.y));
    FH2 len2 = FH2(FH(1.0) + (stretch - FH(1.0)) * len, FH(1.0) - FH(0.5) * len);
    // The negative lobe grows from nothing (soft) to its strongest on edges.
    FH lob = FH(0.5) + FH((1.0 / 4.0 - 0.04) - 0.5) * len;
    FH clp = FH(1.0) / lob;

    FH3 aC = FH3(0.0);
    FH aW = FH(0.0);
    FH2 q = FH2(pp);
    EasuTap(aC, aW, FH2(0.0, -1.0) - q, dir, len2, lob, clp, b);
    EasuTap(aC, aW, FH2(1.0, -1.0) - q, dir, len2, lob, clp, c);
    EasuTap(aC, aW, FH2(-1.0, 1.0) - q, dir, len2, lob, clp, i);
    EasuTap(aC, aW, FH2(0.0, 1.0) - q, dir, len2, lob, clp, j);
    EasuTap(aC, aW, FH2(0.0, 0.0) - q, dir, len2, lob, clp, f);
    EasuTap(aC, aW, FH2(-1.0, 0.0) - q, dir, len2, lob, clp, e);
    EasuTap(aC, aW, FH2(1.0, 1.0) - q, dir, len2, lob, clp, k);
    EasuTap(aC, aW, FH2(2.0, 1.0) - q, dir, len2, lob, clp, l);
    EasuTap(aC, aW, FH2(2.0, 0.0) - q, dir, len2, lob, clp, h);
    EasuTap(aC, aW, FH2(1.0, 0.0) - q, dir, len2, lob, clp, g);
    EasuTap(aC, aW, FH2(1.0, 2.0) - q, dir, len2, lob, clp, o);
    EasuTap(aC, aW, FH2(0.0, 2.0) - q, dir, len2, lob, clp, n);
    // Deringing: no darker or brighter than the four nearest texels.
    FH3 min4 = min(min(f, g), min(j, k)), max4 = max(max(f, g), max(j, k));
    return vec3(min(max4, max(min4, aC / aW)));
}
