/*
 * Draws one render target into another with fullscreen OpenGL passes: FSR1 upscaling (EASU then
 * RCAS), grid-based downsampling, a plain blit, and optional RCAS sharpening. blit picks the
 * passes, snapshots the GL state with State, builds the shared GL objects and an intermediate
 * texture sized to the output, then draws one or two passes through pass. Shader programs are read
 * from mod resources with includes expanded, given a version header and defines, linked with a
 * shared vertex shader, and cached by variant key. Any failure tears everything down with close
 * and sets failed, so later calls return false until close runs again.
 */
package dev.zelo.renderscale.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.zelo.renderscale.Constants;
import dev.zelo.renderscale.config.RenderScaleConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.system.MemoryStack;

public final class LegacyFsrRenderer implements AutoCloseable {
    // Fullscreen triangle generated from gl_VertexID.
    private static final String VERTEX = """
            #version 330
            void main() {
                vec2 p = vec2((gl_VertexID << 1) & 2, gl_VertexID & 2);
                gl_Position = vec4(p * 2.0 - 1.0, 0.0, 1.0);
            }
            """;
    /**
     * Plain copy shader: the UV comes from the pixel position divided by the output size, and
     * alpha is forced to 1.
     */
    private static final String BLIT = """
            #version 330
            uniform sampler2D InSampler;
            uniform vec2 ScreenSize;
            out vec4 fragColor;
            void main() { fragColor = vec4(texture(InSampler, gl_FragCoord.xy / ScreenSize).rgb, 1.0); }
            """;

    /**
     * Linked programs keyed by variant, e.g. "easu_fp16" or "rcas_sharpen_denoise"; they are
     * deleted and cleared together on close or when the FP16 test fails.
     */
    private final Map<String, Integer> programs = new HashMap<>();
    private int vertexArray;
    private int sampler;
    private int framebuffer;
    private int texture;
    private int width;
    private int height;
    /**
     * 0 means FP32; 1, 2 or 3 records which half-float extension was found and is passed to the
     * shader as the RENDERSCALE_FP16 value.
     */
    private int fp16Extension;
    private boolean initialized;
    private boolean failed;

    public String precision() {
        return this.fp16Extension == 0 ? "FP32" : "FP16";
    }

    public boolean isFailed() {
        return this.failed;
    }

    /**
     * Returns false without drawing when failed is set or no pass applies. FSR needs an input no
     * larger than the output in both axes; downsampling needs it larger in both. For mixed sizes
     * such as 1920x1000 into 1600x1200, neither applies, so only sharpening can draw.
     */
    public boolean blit(RenderTarget input, RenderTarget output, RenderScaleConfig config) {
        boolean fsr = config.fsr && input.width <= output.width && input.height <= output.height;
        boolean downsample = input.width > output.width && input.height > output.height;
        // The filter is resolved from the smaller axis ratio; 3840x2160 into 1920x1080 passes 2.0.
        var downsampleFilter = config.getDownscaleFilter().resolve(Math.min(
                (double) input.width / output.width,
                (double) input.height / output.height));
        boolean grid = downsample && downsampleFilter != RenderScaleConfig.DownscaleFilter.BILINEAR;
        boolean sharpen = config.getSharpeningMode() != RenderScaleConfig.SharpeningMode.OFF
                && config.getSharpeningBlend() > 0.0F;
        if (this.failed || (!fsr && !grid && !sharpen)) return false;
        RenderSystem.assertOnRenderThread();
        // State is captured before initialize and ensureIntermediate bind anything, so their
        // bindings are rolled back too, including when an exception escapes.
        try (var ignored = new State()) {
            initialize();
            // Only FSR and sharpening draw into the intermediate texture; a lone grid or plain
            // blit writes straight to the output.
            if (fsr || sharpen) ensureIntermediate(output.width, output.height);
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
                // EASU writes the upscaled image into the intermediate texture at output size,
                // then RCAS sharpens it into the output at full strength.
                pass(program("easu", false, false), input.getColorTextureId(), this.framebuffer, output, GL33C.GL_NEAREST, 1.0F);
                pass(program("rcas", false, false), this.texture, output.frameBufferId, output, GL33C.GL_NEAREST, 1.0F);
            } else {
                int blit = grid
                        ? program(downsampleFilter == RenderScaleConfig.DownscaleFilter.SGSS ? "sgss" : "rgss", false, false)
                        : this.programs.computeIfAbsent("blit", ignoredKey -> link(BLIT));
                // Linear filtering is used for the grid shaders and when the config filter is on;
                // otherwise nearest.
                pass(blit, input.getColorTextureId(), sharpen ? this.framebuffer : output.frameBufferId, output,
                        grid || config.getFilter() ? GL33C.GL_LINEAR : GL33C.GL_NEAREST, 1.0F);
                if (sharpen) {
                    boolean denoise = config.getSharpeningMode() == RenderScaleConfig.SharpeningMode.RCAS_DENOISE;
                    // The sharpen variant reads the configured blend through the
                    // SharpeningStrength uniform instead of a fixed sharpness.
                    pass(program("rcas", true, denoise), this.texture, output.frameBufferId, output,
                            GL33C.GL_NEAREST, config.getSharpeningBlend());
                }
            }
            return true;
        } catch (IOException | RuntimeException exception) {
            // close clears failed, so failed must be set after it or it would be lost.
            close();
            this.failed = true;
            Constants.LOG.error("FSR1/grid downsampling/sharpening unavailable; using the standard blit until shaders reload", exception);
            return false;
        }
    }

    /**
     * Runs once per lifetime between closes; the FP16 path is probed by compiling both FSR
     * programs, and a compile or link error drops back to FP32 for the whole session.
     */
    private void initialize() throws IOException {
        if (this.initialized) return;
        this.vertexArray = GL33C.glGenVertexArrays();
        this.sampler = GL33C.glGenSamplers();
        GL33C.glSamplerParameteri(this.sampler, GL33C.GL_TEXTURE_WRAP_S, GL33C.GL_CLAMP_TO_EDGE);
        GL33C.glSamplerParameteri(this.sampler, GL33C.GL_TEXTURE_WRAP_T, GL33C.GL_CLAMP_TO_EDGE);
        GLCapabilities capabilities = GL.getCapabilities();
        // Checked in order AMD, NV, then the EXT names in the extension list; the first match
        // wins.
        if (capabilities.GL_AMD_gpu_shader_half_float) this.fp16Extension = 2;
        else if (capabilities.GL_NV_gpu_shader5) this.fp16Extension = 3;
        else {
            for (int i = 0; i < GL33C.glGetInteger(GL33C.GL_NUM_EXTENSIONS); i++) {
                String name = GL33C.glGetStringi(GL33C.GL_EXTENSIONS, i);
                if ("GL_EXT_shader_explicit_arithmetic_types_float16".equals(name)
                        || "GL_EXT_shader_explicit_arithmetic_types".equals(name)) {
                    this.fp16Extension = 1;
                    break;
                }
            }
        }
        if (this.fp16Extension != 0) try {
            program("easu", false, false);
            program("rcas", false, false);
        } catch (IOException | RuntimeException exception) {
            // All cached programs are removed so the FP32 variants are built fresh on demand under
            // their own keys.
            this.programs.values().forEach(LegacyFsrRenderer::deleteProgram);
            this.programs.clear();
            this.fp16Extension = 0;
            Constants.LOG.warn("FSR1: FP16 shader compilation failed; trying FP32", exception);
        }
        // Set only after the probe, so an exception thrown earlier leaves initialization to be
        // retried.
        this.initialized = true;
        Constants.LOG.info("FSR1: using {}", precision());
    }

    /**
     * FP16 applies only to the plain EASU and RCAS shaders; the sharpen variant and the grid
     * shaders always use FP32 sources.
     */
    private int program(String name, boolean sharpen, boolean denoise) throws IOException {
        boolean fsr = name.equals("easu") || name.equals("rcas");
        boolean fp16 = fsr && !sharpen && this.fp16Extension != 0;
        String key = name + (fp16 ? "_fp16" : "") + (sharpen ? "_sharpen" : "") + (denoise ? "_denoise" : "");
        Integer cached = this.programs.get(key);
        if (cached != null) return cached;
        // E.g. "easu" with FP16 loads core/easu_fp16.fsh, while "rcas" with sharpen loads
        // core/rcas.fsh.
        String source = read("core/" + name + (fp16 ? "_fp16" : "") + ".fsh");
        int firstLine = source.indexOf('\n');
        String header = fp16 ? "#version 450\n#define RENDERSCALE_FP16 " + this.fp16Extension + '\n'
                : (fsr ? "#version 420\n" : "#version 330\n");
        if (sharpen) header += "#define RENDERSCALE_SHARPNESS SharpeningStrength\n";
        if (denoise) header += "#define FSR_RCAS_DENOISE\n";
        // The first source line is dropped and replaced by the header; with no newline indexOf
        // gives -1 and the whole source is kept after the header.
        source = header + source.substring(firstLine + 1);
        // The uniform is only added if the shader contains this exact declaration text.
        if (sharpen) source = source.replace("out vec4 fragColor;",
                "uniform float SharpeningStrength;\nout vec4 fragColor;");
        int program = link(source);
        this.programs.put(key, program);
        return program;
    }

    /**
     * Expands "#moj_import <renderscale:name>" lines recursively from include/name, replaces the
     * Minecraft globals import with a ScreenSize uniform, and copies every other line with a
     * newline.
     */
    private static String read(String path) throws IOException {
        Resource resource = Minecraft.getInstance().getResourceManager()
                .getResourceOrThrow(ResourceLocation.tryParse("renderscale:shaders/" + path));
        StringBuilder source = new StringBuilder();
        try (BufferedReader reader = resource.openAsReader()) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("#moj_import <renderscale:")) {
                    source.append(read("include/" + line.substring("#moj_import <renderscale:".length(), line.indexOf('>'))));
                } else if (line.equals("#moj_import <minecraft:globals.glsl>")) {
                    source.append("uniform vec2 ScreenSize;\n");
                } else source.append(line).append('\n');
            }
        }
        return source.toString();
    }

    /**
     * On a compile error the shader is deleted and its info log becomes the exception message.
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
     * Every program gets its own copy of the vertex shader. Both shaders are deleted in finally,
     * which is allowed once linked because the program keeps them; on a fragment or link error the
     * program is deleted as well.
     */
    private static int link(String source) {
        int vertex = compile(GL33C.GL_VERTEX_SHADER, VERTEX);
        int fragment = 0;
        int program = GL33C.glCreateProgram();
        try {
            fragment = compile(GL33C.GL_FRAGMENT_SHADER, source);
            GL33C.glAttachShader(program, vertex);
            GL33C.glAttachShader(program, fragment);
            GL33C.glLinkProgram(program);
            if (GL33C.glGetProgrami(program, GL33C.GL_LINK_STATUS) == 0)
                throw new IllegalStateException(GL33C.glGetProgramInfoLog(program));
            return program;
        } catch (RuntimeException exception) {
            GL33C.glDeleteProgram(program);
            throw exception;
        } finally {
            GL33C.glDeleteShader(vertex);
            if (fragment != 0) GL33C.glDeleteShader(fragment);
        }
    }

    /**
     * The handles are created once, and storage is reallocated only when the size changes; width
     * and height are recorded only after the framebuffer proves complete.
     */
    private void ensureIntermediate(int targetWidth, int targetHeight) {
        if (this.texture == 0) this.texture = GL33C.glGenTextures();
        if (this.framebuffer == 0) this.framebuffer = GL33C.glGenFramebuffers();
        if (this.width == targetWidth && this.height == targetHeight) return;
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, this.texture);
        GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_RGBA8, targetWidth, targetHeight, 0, GL33C.GL_RGBA,
                GL33C.GL_UNSIGNED_BYTE, (ByteBuffer) null);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_NEAREST);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_NEAREST);
        GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, this.framebuffer);
        GL33C.glFramebufferTexture2D(GL33C.GL_DRAW_FRAMEBUFFER, GL33C.GL_COLOR_ATTACHMENT0,
                GL33C.GL_TEXTURE_2D, this.texture, 0);
        if (GL33C.glCheckFramebufferStatus(GL33C.GL_DRAW_FRAMEBUFFER) != GL33C.GL_FRAMEBUFFER_COMPLETE)
            throw new IllegalStateException("Incomplete FSR intermediate framebuffer");
        this.width = targetWidth;
        this.height = targetHeight;
    }

    /**
     * The viewport and ScreenSize always use the output size, which matches the intermediate
     * texture. Uniforms a program lacks get location -1, and GL ignores those uniform calls, so
     * SharpeningStrength can be set on every program.
     */
    private void pass(int program, int input, int framebuffer, RenderTarget output, int filter, float strength) {
        GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, framebuffer);
        GL33C.glViewport(0, 0, output.width, output.height);
        GL33C.glUseProgram(program);
        // Binds to unit 0, because State made unit 0 active, which matches sampler unit 0 and
        // InSampler = 0.
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, input);
        // Sampler parameters override the texture's own filter settings, so each pass can choose
        // nearest or linear.
        GL33C.glSamplerParameteri(this.sampler, GL33C.GL_TEXTURE_MIN_FILTER, filter);
        GL33C.glSamplerParameteri(this.sampler, GL33C.GL_TEXTURE_MAG_FILTER, filter);
        GL33C.glUniform1i(GL33C.glGetUniformLocation(program, "InSampler"), 0);
        GL33C.glUniform2f(GL33C.glGetUniformLocation(program, "ScreenSize"), output.width, output.height);
        GL33C.glUniform1f(GL33C.glGetUniformLocation(program, "SharpeningStrength"), strength);
        GL33C.glDrawArrays(GL33C.GL_TRIANGLES, 0, 3);
    }

    private static void deleteProgram(int program) {
        GL33C.glDeleteProgram(program);
    }

    @Override
    public void close() {
        this.programs.values().forEach(LegacyFsrRenderer::deleteProgram);
        this.programs.clear();
        if (this.vertexArray != 0) GL33C.glDeleteVertexArrays(this.vertexArray);
        if (this.sampler != 0) GL33C.glDeleteSamplers(this.sampler);
        if (this.framebuffer != 0) GL33C.glDeleteFramebuffers(this.framebuffer);
        if (this.texture != 0) GL33C.glDeleteTextures(this.texture);
        this.fp16Extension = 0;
        this.height = 0;
        this.width = 0;
        this.texture = 0;
        this.framebuffer = 0;
        this.sampler = 0;
        this.vertexArray = 0;
        this.failed = false;
        this.initialized = false;
    }

    // Captures the GL state touched by the passes and restores it on close.
    private static final class State implements AutoCloseable {
        private static final int[] CAPABILITIES = {
                GL33C.GL_BLEND, GL33C.GL_DEPTH_TEST, GL33C.GL_CULL_FACE, GL33C.GL_SCISSOR_TEST,
                GL33C.GL_STENCIL_TEST, GL33C.GL_FRAMEBUFFER_SRGB
        };
        private final boolean[] enabled = new boolean[CAPABILITIES.length];
        /**
         * Field initializers run before the constructor body, so the active texture unit is read
         * before the constructor switches to unit 0.
         */
        private final int program = GL33C.glGetInteger(GL33C.GL_CURRENT_PROGRAM);
        private final int vertexArray = GL33C.glGetInteger(GL33C.GL_VERTEX_ARRAY_BINDING);
        private final int framebuffer = GL33C.glGetInteger(GL33C.GL_DRAW_FRAMEBUFFER_BINDING);
        private final int texture;
        private final int sampler;
        private final int activeTexture = GL33C.glGetInteger(GL33C.GL_ACTIVE_TEXTURE);
        private final boolean depthMask = GL33C.glGetBoolean(GL33C.GL_DEPTH_WRITEMASK);
        private final int[] viewport = new int[4];
        private final boolean[] colorMask = new boolean[4];

        State() {
            GL33C.glActiveTexture(GL33C.GL_TEXTURE0);
            // The texture and sampler are read on unit 0, the unit the passes use.
            this.texture = GL33C.glGetInteger(GL33C.GL_TEXTURE_BINDING_2D);
            this.sampler = GL33C.glGetInteger(GL33C.GL_SAMPLER_BINDING);
            for (int index = 0; index < this.enabled.length; index++) {
                this.enabled[index] = GL33C.glIsEnabled(CAPABILITIES[index]);
            }
            try (MemoryStack stack = MemoryStack.stackPush()) {
                IntBuffer values = stack.mallocInt(4);
                GL33C.glGetIntegerv(GL33C.GL_VIEWPORT, values);
                values.get(this.viewport);
                ByteBuffer mask = stack.malloc(4);
                // The color mask comes back as four bytes, one per channel, with nonzero meaning
                // true.
                GL33C.glGetBooleanv(GL33C.GL_COLOR_WRITEMASK, mask);
                for (int index = 0; index < this.colorMask.length; index++) {
                    this.colorMask[index] = mask.get(index) != 0;
                }
            }
        }

        @Override
        public void close() {
            GL33C.glUseProgram(this.program);
            GL33C.glBindVertexArray(this.vertexArray);
            GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, this.framebuffer);
            // The unit 0 texture and sampler are restored while unit 0 is still active, and only
            // then is the original active unit put back.
            GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, this.texture);
            GL33C.glBindSampler(0, this.sampler);
            GL33C.glActiveTexture(this.activeTexture);
            GL33C.glViewport(this.viewport[0], this.viewport[1], this.viewport[2], this.viewport[3]);
            GL33C.glDepthMask(this.depthMask);
            GL33C.glColorMask(this.colorMask[0], this.colorMask[1], this.colorMask[2], this.colorMask[3]);
            for (int index = 0; index < this.enabled.length; index++) {
                if (this.enabled[index]) GL33C.glEnable(CAPABILITIES[index]);
                else GL33C.glDisable(CAPABILITIES[index]);
            }
        }
    }
}
