/*
 * Runs an optional post-process from one class_276 framebuffer into another through LWJGL's GL33C
 * bindings. The choices are FSR1 upscaling (an EASU pass then an RCAS pass), grid downsampling, or
 * a plain blit, and the last two can be followed by an RCAS sharpening pass. blit picks the
 * passes, calls initialize to create shared objects and detect FP16 support, and draws each pass
 * through pass. Fragment shaders are loaded by read, given a generated header in program, and
 * cached by variant. A State snapshot restores GL state afterwards, and any error tears everything
 * down through close and disables the renderer until close runs again.
 */
package dev.zelo.renderscale.render;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.zelo.renderscale.Constants;
import dev.zelo.renderscale.config.RenderScaleConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_276;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.system.MemoryStack;

public final class LegacyFsrRenderer implements AutoCloseable {
    // Fullscreen triangle generated from gl_VertexID, no vertex buffer needed
    private static final String VERTEX = """
#version 330
void main() {
    vec2 p = vec2((gl_VertexID << 1) & 2, gl_VertexID & 2);
    gl_Position = vec4(p * 2.0 - 1.0, 0.0, 1.0);
}
""";
    /**
     * The UV is the fragment position divided by ScreenSize, which pass sets to the target size,
     * and alpha is forced to 1.
     */
    private static final String BLIT = """
#version 330
uniform sampler2D InSampler;
uniform vec2 ScreenSize;
out vec4 fragColor;
void main() { fragColor = vec4(texture(InSampler, gl_FragCoord.xy / ScreenSize).rgb, 1.0); }
""";
    /**
     * Linked programs keyed by shader name plus variant suffixes (see program), and also by
     * "blit". The cache is emptied by close and by the FP16 fallback.
     */
    private final Map<String, Integer> programs = new HashMap<>();
    /**
     * A GL name of 0 means that object is not created yet. width and height hold the size the
     * intermediate texture was last allocated at. fp16Extension is 0 for FP32, or 1 to 3 for the
     * detected half-float extension.
     */
    private int vertexArray, sampler, framebuffer, texture, width, height, fp16Extension;
    private boolean initialized, failed;

    public String precision() {
        return this.fp16Extension == 0 ? "FP32" : "FP16";
    }

    public boolean isFailed() {
        return this.failed;
    }

    /**
     * Returns true only when it drew into target itself; false means nothing was drawn, either
     * because no pass applies or because setup failed.
     */
    public boolean blit(class_276 source, class_276 target, RenderScaleConfig config) {
        // FSR needs target at least as large on both axes, while downsampling needs source
        // strictly larger on both. With source 2000x1000 and target 1920x1080 neither holds, so
        // only sharpening can still apply.
        boolean fsr = config.fsr && source.field_1482 <= target.field_1482 && source.field_1481 <= target.field_1481;
        boolean downsample = source.field_1482 > target.field_1482 && source.field_1481 > target.field_1481;
        // The filter is resolved from the smaller axis ratio: source 3840x2160 over target
        // 1920x1080 gives min(2.0, 2.0) = 2.0.
        RenderScaleConfig.DownscaleFilter filter = config.getDownscaleFilter().resolve(Math.min((double) source.field_1482 / target.field_1482, (double) source.field_1481 / target.field_1481));
        boolean grid = downsample && filter != RenderScaleConfig.DownscaleFilter.BILINEAR;
        boolean sharpen = config.getSharpeningMode() != RenderScaleConfig.SharpeningMode.OFF && config.getSharpeningBlend() > 0f;
        // Returning here, before State is created, means a call with nothing to do touches no GL
        // state.
        if (this.failed || !fsr && !grid && !sharpen) return false;
        RenderSystem.assertOnRenderThread();
        // State records the caller's GL state before anything changes. It is closed before the
        // catch block runs, so the state comes back on success and on failure alike.
        try (State ignored = new State()) {
            initialize();
            // Only the FSR and sharpening paths use the target-sized intermediate texture.
            if (fsr || sharpen) ensureIntermediate(target.field_1482, target.field_1481);
            GL33C.glDisable(GL33C.GL_BLEND);
            GL33C.glDisable(GL33C.GL_DEPTH_TEST);
            GL33C.glDisable(GL33C.GL_CULL_FACE);
            GL33C.glDisable(GL33C.GL_SCISSOR_TEST);
            GL33C.glDisable(GL33C.GL_STENCIL_TEST);
            GL33C.glDisable(GL33C.GL_FRAMEBUFFER_SRGB);
            GL33C.glDepthMask(false);
            GL33C.glColorMask(true, true, true, true);
            GL33C.glBindVertexArray(this.vertexArray);
            GL33C.glBindSampler(0, this.sampler);
            if (fsr) {
                // EASU reads source into the intermediate texture at target size, then RCAS reads
                // that into target's framebuffer at full strength. sharpen is false in both calls,
                // so the FP16 variants are used when available.
                pass(program("easu", false, false), source.method_30277(), this.framebuffer, target, GL33C.GL_NEAREST, 1f);
                pass(program("rcas", false, false), this.texture, target.field_1476, target, GL33C.GL_NEAREST, 1f);
            } else {
                int resolve = grid ? program(filter == RenderScaleConfig.DownscaleFilter.SGSS ? "sgss" : "rgss", false, false) : programs.computeIfAbsent("blit", key -> link(BLIT));
                // Without a following sharpen pass, the resolve writes straight into target.
                // NEAREST is used only for the plain blit with config filtering off; grid resolves
                // always sample linearly.
                pass(resolve, source.method_30277(), sharpen ? this.framebuffer : target.field_1476, target, !grid && !config.getFilter() ? GL33C.GL_NEAREST : GL33C.GL_LINEAR, 1f);
                if (sharpen) {
                    boolean denoise = config.getSharpeningMode() == RenderScaleConfig.SharpeningMode.RCAS_DENOISE;
                    // Passing sharpen as true makes program pick the FP32 RCAS source, and the
                    // configured blend reaches the shader as SharpeningStrength.
                    pass(program("rcas", true, denoise), this.texture, target.field_1476, target, GL33C.GL_NEAREST, config.getSharpeningBlend());
                }
            }
            return true;
        } catch (IOException | RuntimeException exception) {
            // close resets failed to false, so failed must be set after it. Until close runs
            // again, later calls return false at once.
            close();
            this.failed = true;
            Constants.LOG.error("FSR1/grid downsampling/sharpening unavailable; using the standard blit until shaders reload", exception);
            return false;
        }
    }

    /**
     * Runs once per close cycle. It creates the vertex array and a clamp-to-edge sampler, then
     * picks an FP16 extension code. When FP16 is available it precompiles EASU and RCAS, so an
     * FP16 compile error falls back to FP32 here instead of marking the whole renderer failed.
     */
    private void initialize() throws IOException {
        if (this.initialized) return;
        this.vertexArray = GL33C.glGenVertexArrays();
        this.sampler = GL33C.glGenSamplers();
        GL33C.glSamplerParameteri(this.sampler, GL33C.GL_TEXTURE_WRAP_S, GL33C.GL_CLAMP_TO_EDGE);
        GL33C.glSamplerParameteri(this.sampler, GL33C.GL_TEXTURE_WRAP_T, GL33C.GL_CLAMP_TO_EDGE);
        GLCapabilities capabilities = GL.getCapabilities();
        // 0 = no FP16 support, otherwise the extension variant passed to the shader as RENDERSCALE_FP16
        if (capabilities.GL_AMD_gpu_shader_half_float) this.fp16Extension = 2;
        else if (capabilities.GL_NV_gpu_shader5) this.fp16Extension = 3;
        else for (int i = 0, count = GL33C.glGetInteger(GL33C.GL_NUM_EXTENSIONS); i < count; i++) {
                String extension = GL33C.glGetStringi(GL33C.GL_EXTENSIONS, i);
                if ("GL_EXT_shader_explicit_arithmetic_types_float16".equals(extension) || "GL_EXT_shader_explicit_arithmetic_types".equals(extension)) { this.fp16Extension = 1; break; }
            }
        if (this.fp16Extension != 0) try {
            program("easu", false, false);
            program("rcas", false, false);
        } catch (IOException | RuntimeException exception) {
            // Every cached program is dropped, including any FP16 one that did link, because with
            // fp16Extension 0 only the keys without _fp16 are used.
            this.programs.values().forEach(LegacyFsrRenderer::deleteProgram);
            this.programs.clear();
            this.fp16Extension = 0;
            Constants.LOG.warn("FSR1: FP16 shader compilation failed; trying FP32", exception);
        }
        // initialized is set even after the fallback, so FP16 is not retried until close.
        this.initialized = true;
        Constants.LOG.info("FSR1: using {}", precision());
    }

    /**
     * ("rcas", true, true) gives key rcas_sharpen_denoise and reads core/rcas.fsh under #version
     * 420 plus the sharpness and denoise defines. ("easu", false, false) with fp16Extension 2
     * gives key easu_fp16, reads core/easu_fp16.fsh and starts with #version 450 and
     * RENDERSCALE_FP16 2. Names other than easu and rcas get #version 330.
     */
    private int program(String name, boolean sharpen, boolean denoise) throws IOException {
        boolean fsr = name.equals("easu") || name.equals("rcas");
        boolean half = fsr && !sharpen && this.fp16Extension != 0;
        String key = name + (half ? "_fp16" : "") + (sharpen ? "_sharpen" : "") + (denoise ? "_denoise" : "");
        Integer cached = programs.get(key);
        if (cached != null) return cached;
        String source = read("core/" + name + (half ? "_fp16" : "") + ".fsh");
        // Text up to the first newline is replaced by the header; with no newline, indexOf gives
        // -1 and substring keeps the whole source.
        int firstLine = source.indexOf('\n');
        String header = half ? "#version 450\n#define RENDERSCALE_FP16 " + this.fp16Extension + "\n" : fsr ? "#version 420\n" : "#version 330\n";
        if (sharpen) header += "#define RENDERSCALE_SHARPNESS SharpeningStrength\n";
        if (denoise) header += "#define FSR_RCAS_DENOISE\n";
        source = header + source.substring(firstLine + 1);
        // The uniform is inserted only where this exact declaration text appears in the source.
        if (sharpen) source = source.replace("out vec4 fragColor;", "uniform float SharpeningStrength;\nout vec4 fragColor;");
        int program = link(source);
        programs.put(key, program);
        return program;
    }

    /**
     * Each #moj_import <renderscale:NAME> line is replaced, recursively, by the flattened contents
     * of include/NAME. The minecraft globals import becomes a single ScreenSize uniform, and every
     * other line is copied with a trailing newline.
     */
    private static String read(String path) throws IOException {
        class_3298 resource = class_310.method_1551().method_1478().getResourceOrThrow(class_2960.method_12829("renderscale:shaders/" + path));
        StringBuilder source = new StringBuilder();
        try (BufferedReader reader = resource.method_43039()) {
            for (String line; (line = reader.readLine()) != null; ) {
                // For #moj_import <renderscale:foo.glsl>, the text between the prefix and '>' is
                // foo.glsl, which is read as include/foo.glsl.
                if (line.startsWith("#moj_import <renderscale:")) source.append(read("include/" + line.substring("#moj_import <renderscale:".length(), line.indexOf('>'))));
                else if (line.equals("#moj_import <minecraft:globals.glsl>")) source.append("uniform vec2 ScreenSize;\n");
                else source.append(line).append('\n');
            }
        }
        return source.toString();
    }

    /**
     * On a compile error the shader is deleted and an IllegalStateException carries the driver's
     * info log.
     */
    private static int compile(int type, String source) {
        int shader = GL33C.glCreateShader(type);
        GL33C.glShaderSource(shader, source);
        GL33C.glCompileShader(shader);
        if (GL33C.glGetShaderi(shader, GL33C.GL_COMPILE_STATUS) == 0) {
            String log = GL33C.glGetShaderInfoLog(shader);
            GL33C.glDeleteShader(shader);
            throw new IllegalStateException(log);
        }
        return shader;
    }

    /**
     * Pairs the shared vertex shader with the given fragment source. Both shader objects are
     * deleted whatever the outcome, since a linked program keeps its attached shaders usable. On
     * failure the program is deleted before the exception propagates.
     */
    private static int link(String source) {
        int vertex = compile(GL33C.GL_VERTEX_SHADER, VERTEX), fragment = 0;
        int program = GL33C.glCreateProgram();
        try {
            fragment = compile(GL33C.GL_FRAGMENT_SHADER, source);
            GL33C.glAttachShader(program, vertex);
            GL33C.glAttachShader(program, fragment);
            GL33C.glLinkProgram(program);
            if (GL33C.glGetProgrami(program, GL33C.GL_LINK_STATUS) == 0) throw new IllegalStateException(GL33C.glGetProgramInfoLog(program));
            return program;
        } catch (RuntimeException exception) {
            GL33C.glDeleteProgram(program);
            throw exception;
        } finally {
            GL33C.glDeleteShader(vertex);
            // fragment is still 0 when its compile threw, and compile has already deleted that
            // shader.
            if (fragment != 0) GL33C.glDeleteShader(fragment);
        }
    }

    /**
     * Creates the texture and framebuffer lazily and reallocates RGBA8 storage only when the
     * target size changes.
     */
    private void ensureIntermediate(int screenWidth, int screenHeight) {
        if (this.texture == 0) this.texture = GL33C.glGenTextures();
        if (this.framebuffer == 0) this.framebuffer = GL33C.glGenFramebuffers();
        if (this.width == screenWidth && this.height == screenHeight) return;
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, this.texture);
        GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_RGBA8, screenWidth, screenHeight, 0, GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE, (ByteBuffer) null);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_NEAREST);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_NEAREST);
        GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, this.framebuffer);
        GL33C.glFramebufferTexture2D(GL33C.GL_DRAW_FRAMEBUFFER, GL33C.GL_COLOR_ATTACHMENT0, GL33C.GL_TEXTURE_2D, this.texture, 0);
        // The size is recorded only after this check passes, so a failed allocation is retried on
        // the next call.
        if (GL33C.glCheckFramebufferStatus(GL33C.GL_DRAW_FRAMEBUFFER) != GL33C.GL_FRAMEBUFFER_COMPLETE) throw new IllegalStateException("Incomplete FSR intermediate framebuffer");
        this.width = screenWidth;
        this.height = screenHeight;
    }

    /**
     * Draws one fullscreen triangle into framebuffer at target's size, reading texture on unit 0,
     * which State's constructor made active. The filter is set on the bound sampler, which
     * overrides the texture's own filtering. Uniforms a program lacks get location -1, which GL
     * ignores, so every program can receive the same three uniforms.
     */
    private void pass(int program, int texture, int framebuffer, class_276 target, int filter, float strength) {
        GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, framebuffer);
        GL33C.glViewport(0, 0, target.field_1482, target.field_1481);
        GL33C.glUseProgram(program);
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, texture);
        GL33C.glSamplerParameteri(this.sampler, GL33C.GL_TEXTURE_MIN_FILTER, filter);
        GL33C.glSamplerParameteri(this.sampler, GL33C.GL_TEXTURE_MAG_FILTER, filter);
        GL33C.glUniform1i(GL33C.glGetUniformLocation(program, "InSampler"), 0);
        GL33C.glUniform2f(GL33C.glGetUniformLocation(program, "ScreenSize"), target.field_1482, target.field_1481);
        GL33C.glUniform1f(GL33C.glGetUniformLocation(program, "SharpeningStrength"), strength);
        GL33C.glDrawArrays(GL33C.GL_TRIANGLES, 0, 3);
    }

    private static void deleteProgram(int program) {
        GL33C.glDeleteProgram(program);
    }

    /**
     * Deletes every GL object and resets all fields, including failed and initialized, so the next
     * blit starts over. Zeroed names are skipped, so a second call deletes nothing.
     */
    @Override
    public void close() {
        this.programs.values().forEach(LegacyFsrRenderer::deleteProgram);
        this.programs.clear();
        if (this.vertexArray != 0) GL33C.glDeleteVertexArrays(this.vertexArray);
        if (this.sampler != 0) GL33C.glDeleteSamplers(this.sampler);
        if (this.framebuffer != 0) GL33C.glDeleteFramebuffers(this.framebuffer);
        if (this.texture != 0) GL33C.glDeleteTextures(this.texture);
        this.fp16Extension = this.height = this.width = this.texture = this.framebuffer = this.sampler = this.vertexArray = 0;
        this.failed = this.initialized = false;
    }

    // Captures the GL state touched by the passes and restores it on close
    private static final class State implements AutoCloseable {
        private static final int[] CAPABILITIES = {GL33C.GL_BLEND, GL33C.GL_DEPTH_TEST, GL33C.GL_CULL_FACE, GL33C.GL_SCISSOR_TEST, GL33C.GL_STENCIL_TEST, GL33C.GL_FRAMEBUFFER_SRGB};
        private final boolean[] enabled = new boolean[CAPABILITIES.length];
        /**
         * Field initializers run before the constructor body, so activeTexture holds the caller's
         * unit before the switch to unit 0.
         */
        private final int program = GL33C.glGetInteger(GL33C.GL_CURRENT_PROGRAM),
                vertexArray = GL33C.glGetInteger(GL33C.GL_VERTEX_ARRAY_BINDING),
                framebuffer = GL33C.glGetInteger(GL33C.GL_DRAW_FRAMEBUFFER_BINDING),
                texture, sampler, activeTexture = GL33C.glGetInteger(GL33C.GL_ACTIVE_TEXTURE);
        private final boolean depthMask = GL33C.glGetBoolean(GL33C.GL_DEPTH_WRITEMASK);
        private final int[] viewport = new int[4];
        private final boolean[] colorMask = new boolean[4];
        /**
         * The texture and sampler bindings are read after selecting unit 0, the unit every pass
         * uses.
         */
        State() {
            GL33C.glActiveTexture(GL33C.GL_TEXTURE0);
            this.texture = GL33C.glGetInteger(GL33C.GL_TEXTURE_BINDING_2D);
            this.sampler = GL33C.glGetInteger(GL33C.GL_SAMPLER_BINDING);
            for (int i = 0; i < this.enabled.length; i++) this.enabled[i] = GL33C.glIsEnabled(CAPABILITIES[i]);
            try (MemoryStack stack = MemoryStack.stackPush()) {
                IntBuffer values = stack.mallocInt(4);
                GL33C.glGetIntegerv(GL33C.GL_VIEWPORT, values);
                values.get(this.viewport);
                ByteBuffer mask = stack.malloc(4);
                GL33C.glGetBooleanv(GL33C.GL_COLOR_WRITEMASK, mask);
                for (int i = 0; i < this.colorMask.length; i++) this.colorMask[i] = mask.get(i) != 0;
            }
        }

        /**
         * The texture is rebound before the active unit is restored, so it returns to unit 0,
         * where it was captured.
         */
        @Override
        public void close() {
            GL33C.glUseProgram(this.program);
            GL33C.glBindVertexArray(this.vertexArray);
            GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, this.framebuffer);
            GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, this.texture);
            GL33C.glBindSampler(0, this.sampler);
            GL33C.glActiveTexture(this.activeTexture);
            GL33C.glViewport(this.viewport[0], this.viewport[1], this.viewport[2], this.viewport[3]);
            GL33C.glDepthMask(this.depthMask);
            GL33C.glColorMask(this.colorMask[0], this.colorMask[1], this.colorMask[2], this.colorMask[3]);
            for (int i = 0; i < this.enabled.length; i++) if (this.enabled[i]) GL33C.glEnable(CAPABILITIES[i]); else GL33C.glDisable(CAPABILITIES[i]);
        }
    }
}
