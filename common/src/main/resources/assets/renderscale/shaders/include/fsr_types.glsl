// Precision of the FSR1 colour math: 16-bit floats where the renderer defined RENDERSCALE_FP16
// (1 EXT explicit arithmetic types, 2 AMD half float, 3 NV gpu_shader5), else 32-bit. Positions
// stay 32-bit either way.
#ifdef RENDERSCALE_FP16
#if RENDERSCALE_FP16 == 1
#extension GL_EXT_shader_explicit_arithmetic_types_float16 : require
#elif RENDERSCALE_FP16 == 2
#extension GL_AMD_gpu_shader_half_float : require
#else
#extension GL_NV_gpu_shader5 : require
#endif
#define FH float16_t
#define FH2 f16vec2
#define FH3 f16vec3
#else
#define FH float
#define FH2 vec2
#define FH3 vec3
#endif

// Below this a denominator is taken as this, so flat areas give 0 rather than NaN.
#define FSR_EPSILON (1.0 / 4096.0)
