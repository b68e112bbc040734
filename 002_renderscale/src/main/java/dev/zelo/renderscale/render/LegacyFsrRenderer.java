/*
 * Upscales frames with a two-pass EASU then RCAS shader chain, resolves downsampled frames with a
 * grid or plain blit shader, and can sharpen afterwards, each pass drawing one full-screen
 * triangle into a GL framebuffer. blit picks the path, runs initialize once to create the vertex
 * array, sampler and FP16 choice, then issues one or two pass calls, routing through an
 * intermediate texture when a second pass reads the first one's result. Linked programs are cached
 * in a map keyed by shader name and variant. State snapshots the GL bindings and capabilities that
 * blit touches and restores them. Any failure deletes all GL objects and disables the renderer
 * until close is called again.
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
	/**
	 * Attribute-free vertex shader: gl_VertexID 0, 1, 2 gives p = (0,0), (2,0), (0,2), so clip
	 * positions (-1,-1), (3,-1), (-1,3), one triangle covering the whole viewport.
	 */
	private static final String VERTEX = """
		#version 330
		void main() {
		    vec2 p = vec2((gl_VertexID << 1) & 2, gl_VertexID & 2);
		    gl_Position = vec4(p * 2.0 - 1.0, 0.0, 1.0);
		}
		""";

	/**
	 * Plain copy shader; gl_FragCoord divided by ScreenSize gives normalized output coordinates,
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
	 * GL program ids keyed by name plus optional _fp16, _sharpen and _denoise suffixes; all are
	 * deleted in close.
	 */
	private final Map<String, Integer> programs = new HashMap<>();
	private int vertexArray;
	private int sampler;
	private int framebuffer;
	private int texture;
	private int width;
	private int height;
	// 0 means FP32; otherwise the value passed to the shaders as RENDERSCALE_FP16
	private int fp16Extension;
	/**
	 * initialized gates the one-time setup in initialize; failed makes blit return false until
	 * close clears it.
	 */
	private boolean initialized;
	private boolean failed;

	public String precision() {
		return this.fp16Extension == 0 ? "FP32" : "FP16";
	}

	public boolean isFailed() {
		return this.failed;
	}

	/**
	 * Returns true only when it drew into output; false tells the caller to fall back. Example:
	 * 3840x2160 into 1920x1080 is a downsample, and resolve receives min(2.0, 2.0) = 2.0.
	 */
	public boolean blit(RenderTarget input, RenderTarget output, RenderScaleConfig config) {
		// FSR runs only when the input is no larger than the output in both width and height.
		// Downsampling needs both to be strictly larger, so a mixed case is neither.
		boolean fsr = config.fsr && input.f_83915_ <= output.f_83915_ && input.f_83916_ <= output.f_83916_;
		boolean downsample = input.f_83915_ > output.f_83915_ && input.f_83916_ > output.f_83916_;
		RenderScaleConfig.DownscaleFilter filter = config.getDownscaleFilter().resolve(Math.min(
			(double) input.f_83915_ / output.f_83915_,
			(double) input.f_83916_ / output.f_83916_
		));
		// A bilinear downsample has no custom shader, so without sharpening it ends in the
		// return-false path.
		boolean grid = downsample && filter != RenderScaleConfig.DownscaleFilter.BILINEAR;
		boolean sharpen = config.getSharpeningMode() != RenderScaleConfig.SharpeningMode.OFF
			&& config.getSharpeningBlend() > 0.0F;
		if (this.failed || !(fsr || grid || sharpen)) {
			return false;
		}

		// The State resource snapshots GL state before any change and is closed on every exit,
		// before the catch block runs.
		RenderSystem.assertOnRenderThread();
		try (State ignored = new State()) {
			this.initialize();
			// The intermediate is sized to the output so both passes share one viewport and
			// ScreenSize.
			if (fsr || sharpen) {
				this.ensureIntermediate(output.f_83915_, output.f_83916_);
			}
			// Blending, tests, masks and sRGB conversion would alter or clip the triangle's
			// output; State puts them back afterwards.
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
				// EASU writes into the intermediate, then RCAS reads that texture and writes into
				// f_83920_.
				this.pass(this.program("easu", false, false), input.m_83975_(), this.framebuffer, output, GL33C.GL_NEAREST, 1.0F);
				this.pass(this.program("rcas", false, false), this.texture, output.f_83920_, output, GL33C.GL_NEAREST, 1.0F);
			} else {
				// Grid filters use the sgss or rgss program; otherwise BLIT is linked once and
				// cached under blit. Sampling is linear for grid resolves and otherwise follows
				// getFilter.
				int resolve = grid
					? this.program(filter == RenderScaleConfig.DownscaleFilter.SGSS ? "sgss" : "rgss", false, false)
					: this.programs.computeIfAbsent("blit", key -> link(BLIT));
				this.pass(
					resolve,
					input.m_83975_(),
					sharpen ? this.framebuffer : output.f_83920_,
					output,
					grid || config.getFilter() ? GL33C.GL_LINEAR : GL33C.GL_NEAREST,
					1.0F
				);
				if (sharpen) {
					boolean denoise = config.getSharpeningMode() == RenderScaleConfig.SharpeningMode.RCAS_DENOISE;
					// The sharpened rcas variant is always built from the FP32 source, with
					// RENDERSCALE_SHARPNESS mapped to the uniform set from getSharpeningBlend.
					this.pass(this.program("rcas", true, denoise), this.texture, output.f_83920_, output, GL33C.GL_NEAREST, config.getSharpeningBlend());
				}
			}
			return true;
		} catch (IOException | RuntimeException exception) {
			// close clears failed, so failed must be set after it; later blits then return false
			// at once.
			this.close();
			this.failed = true;
			Constants.LOG.error("FSR1/grid downsampling/sharpening unavailable; using the standard blit until shaders reload", exception);
			return false;
		}
	}

	private void initialize() throws IOException {
		if (this.initialized) {
			return;
		}
		// Clamping makes taps past the border repeat edge texels instead of wrapping; min and mag
		// filters are set per pass.
		this.vertexArray = GL33C.glGenVertexArrays();
		this.sampler = GL33C.glGenSamplers();
		GL33C.glSamplerParameteri(this.sampler, GL33C.GL_TEXTURE_WRAP_S, GL33C.GL_CLAMP_TO_EDGE);
		GL33C.glSamplerParameteri(this.sampler, GL33C.GL_TEXTURE_WRAP_T, GL33C.GL_CLAMP_TO_EDGE);

		GLCapabilities capabilities = GL.getCapabilities();
		// Each detected capability maps to a distinct nonzero value forwarded to the FP16 shaders;
		// the indexed extension scan runs only when neither of the first two flags is set.
		if (capabilities.GL_AMD_gpu_shader_half_float) {
			this.fp16Extension = 2;
		} else if (!capabilities.GL_NV_gpu_shader5) {
			for (int i = 0; i < GL33C.glGetInteger(GL33C.GL_NUM_EXTENSIONS); i++) {
				String extension = GL33C.glGetStringi(GL33C.GL_EXTENSIONS, i);
				if ("GL_EXT_shader_explicit_arithmetic_types_float16".equals(extension)
					|| "GL_EXT_shader_explicit_arithmetic_types".equals(extension)) {
					this.fp16Extension = 1;
					break;
				}
			}
		} else {
			this.fp16Extension = 3;
		}

		// Building both FP16 FSR programs now tests driver support; on failure the cache is
		// emptied and precision drops to FP32, so later program calls read the non-_fp16 sources.
		if (this.fp16Extension != 0) {
			try {
				this.program("easu", false, false);
				this.program("rcas", false, false);
			} catch (IOException | RuntimeException exception) {
				this.programs.values().forEach(LegacyFsrRenderer::deleteProgram);
				this.programs.clear();
				this.fp16Extension = 0;
				Constants.LOG.warn("FSR1: FP16 shader compilation failed; trying FP32", exception);
			}
		}
		this.initialized = true;
		Constants.LOG.info("FSR1: using {}", this.precision());
	}

	/**
	 * Only easu and rcas have FP16 sources, and sharpened variants stay FP32. Example:
	 * program("rcas", true, true) gives key rcas_sharpen_denoise and reads core/rcas.fsh under a
	 * #version 420 header.
	 */
	private int program(String name, boolean sharpen, boolean denoise) throws IOException {
		boolean fsr = name.equals("easu") || name.equals("rcas");
		boolean half = fsr && !sharpen && this.fp16Extension != 0;
		String key = name + (half ? "_fp16" : "") + (sharpen ? "_sharpen" : "") + (denoise ? "_denoise" : "");
		Integer cached = this.programs.get(key);
		if (cached != null) {
			return cached;
		}

		String source = read("core/" + name + (half ? "_fp16" : "") + ".fsh");
		// Everything through the first newline is replaced by the generated header so #version and
		// the defines come first; with no newline, indexOf gives -1 and the whole source is kept.
		int firstLine = source.indexOf('\n');
		String header = half ? "#version 450\n#define RENDERSCALE_FP16 " + this.fp16Extension + "\n"
			: fsr ? "#version 420\n" : "#version 330\n";
		if (sharpen) {
			header += "#define RENDERSCALE_SHARPNESS SharpeningStrength\n";
		}
		if (denoise) {
			header += "#define FSR_RCAS_DENOISE\n";
		}
		source = header + source.substring(firstLine + 1);
		if (sharpen) {
			// The uniform is added by exact text match, so it appears only if the shader contains
			// that exact out declaration.
			source = source.replace("out vec4 fragColor;", "uniform float SharpeningStrength;\nout vec4 fragColor;");
		}

		int program = link(source);
		this.programs.put(key, program);
		return program;
	}

	/**
	 * Builds shader source line by line, recursively inlining renderscale includes from the
	 * include folder and replacing the globals import with a single ScreenSize uniform.
	 */
	private static String read(String path) throws IOException {
		Resource resource = Minecraft.m_91087_().m_91098_()
			.m_215593_(ResourceLocation.m_135820_("renderscale:shaders/" + path));
		StringBuilder source = new StringBuilder();
		try (BufferedReader reader = resource.m_215508_()) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("#moj_import <renderscale:")) {
					// The include path runs from just after the prefix up to the first '>' on the
					// line.
					source.append(read("include/" + line.substring("#moj_import <renderscale:".length(), line.indexOf('>'))));
				} else if (line.equals("#moj_import <minecraft:globals.glsl>")) {
					source.append("uniform vec2 ScreenSize;\n");
				} else {
					source.append(line).append('\n');
				}
			}
		}
		return source.toString();
	}

	/**
	 * On compile failure the shader is deleted and the info log is thrown as an
	 * IllegalStateException, which blit catches as a RuntimeException.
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
	 * Each program compiles its own copy of VERTEX. Shaders are deleted in finally after linking
	 * or failure; a failed link deletes the program before rethrowing.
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
			if (GL33C.glGetProgrami(program, GL33C.GL_LINK_STATUS) == 0) {
				throw new IllegalStateException(GL33C.glGetProgramInfoLog(program));
			}
			return program;
		} catch (RuntimeException exception) {
			GL33C.glDeleteProgram(program);
			throw exception;
		} finally {
			GL33C.glDeleteShader(vertex);
			if (fragment != 0) {
				GL33C.glDeleteShader(fragment);
			}
		}
	}

	/**
	 * Object ids are created once and reused; storage is reallocated only when the size changes.
	 * width and height start at 0, so the first nonzero size allocates.
	 */
	private void ensureIntermediate(int targetWidth, int targetHeight) {
		if (this.texture == 0) {
			this.texture = GL33C.glGenTextures();
		}
		if (this.framebuffer == 0) {
			this.framebuffer = GL33C.glGenFramebuffers();
		}
		if (this.width == targetWidth && this.height == targetHeight) {
			return;
		}
		GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, this.texture);
		// Null data allocates uninitialized RGBA8 storage; the sampler bound during passes
		// overrides these texture filters.
		GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_RGBA8, targetWidth, targetHeight, 0, GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE, (ByteBuffer) null);
		GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_NEAREST);
		GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_NEAREST);
		GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, this.framebuffer);
		GL33C.glFramebufferTexture2D(GL33C.GL_DRAW_FRAMEBUFFER, GL33C.GL_COLOR_ATTACHMENT0, GL33C.GL_TEXTURE_2D, this.texture, 0);
		// The size fields are not updated on failure, so a later call retries the allocation.
		if (GL33C.glCheckFramebufferStatus(GL33C.GL_DRAW_FRAMEBUFFER) != GL33C.GL_FRAMEBUFFER_COMPLETE) {
			throw new IllegalStateException("Incomplete FSR intermediate framebuffer");
		}
		this.width = targetWidth;
		this.height = targetHeight;
	}

	/**
	 * The viewport and ScreenSize always use the output's size, which matches the intermediate
	 * whenever a pass draws into it.
	 */
	private void pass(int program, int input, int framebuffer, RenderTarget output, int filter, float strength) {
		GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, framebuffer);
		GL33C.glViewport(0, 0, output.f_83915_, output.f_83916_);
		GL33C.glUseProgram(program);
		GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, input);
		// Filtering is set on the sampler bound to unit 0, which overrides the input texture's own
		// parameters for this draw.
		GL33C.glSamplerParameteri(this.sampler, GL33C.GL_TEXTURE_MIN_FILTER, filter);
		GL33C.glSamplerParameteri(this.sampler, GL33C.GL_TEXTURE_MAG_FILTER, filter);
		GL33C.glUniform1i(GL33C.glGetUniformLocation(program, "InSampler"), 0);
		GL33C.glUniform2f(GL33C.glGetUniformLocation(program, "ScreenSize"), output.f_83915_, output.f_83916_);
		// GL ignores uniform calls at location -1, so programs without SharpeningStrength simply
		// skip this value.
		GL33C.glUniform1f(GL33C.glGetUniformLocation(program, "SharpeningStrength"), strength);
		GL33C.glDrawArrays(GL33C.GL_TRIANGLES, 0, 3);
	}

	private static void deleteProgram(int program) {
		GL33C.glDeleteProgram(program);
	}

	/**
	 * Deletes each GL object that exists and zeroes every field, including failed, so the next
	 * blit starts again from initialize; a second call deletes nothing because the ids are already
	 * 0.
	 */
	@Override
	public void close() {
		this.programs.values().forEach(LegacyFsrRenderer::deleteProgram);
		this.programs.clear();
		if (this.vertexArray != 0) {
			GL33C.glDeleteVertexArrays(this.vertexArray);
		}
		if (this.sampler != 0) {
			GL33C.glDeleteSamplers(this.sampler);
		}
		if (this.framebuffer != 0) {
			GL33C.glDeleteFramebuffers(this.framebuffer);
		}
		if (this.texture != 0) {
			GL33C.glDeleteTextures(this.texture);
		}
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

	/**
	 * Field initializers run before the constructor body, so the program, vertex array,
	 * framebuffer and active unit are read before unit 0 is made active.
	 */
	private static final class State implements AutoCloseable {
		private static final int[] CAPABILITIES = {
			GL33C.GL_BLEND,
			GL33C.GL_DEPTH_TEST,
			GL33C.GL_CULL_FACE,
			GL33C.GL_SCISSOR_TEST,
			GL33C.GL_STENCIL_TEST,
			GL33C.GL_FRAMEBUFFER_SRGB
		};
		private final boolean[] enabled = new boolean[CAPABILITIES.length];
		private final int program = GL33C.glGetInteger(GL33C.GL_CURRENT_PROGRAM);
		private final int vertexArray = GL33C.glGetInteger(GL33C.GL_VERTEX_ARRAY_BINDING);
		/**
		 * GL_FRAMEBUFFER_BINDING reports the draw framebuffer, the only target that blit rebinds.
		 */
		private final int framebuffer = GL33C.glGetInteger(GL33C.GL_FRAMEBUFFER_BINDING);
		private final int activeTexture = GL33C.glGetInteger(GL33C.GL_ACTIVE_TEXTURE);
		private final int texture;
		private final int sampler;
		private final boolean depthMask = GL33C.glGetBoolean(GL33C.GL_DEPTH_WRITEMASK);
		private final int[] viewport = new int[4];
		private final boolean[] colorMask = new boolean[4];

		State() {
			// Unit 0 is made active so the texture and sampler queries report the unit the passes
			// use; close rebinds the texture before restoring activeTexture so it lands on unit 0.
			GL33C.glActiveTexture(GL33C.GL_TEXTURE0);
			this.texture = GL33C.glGetInteger(GL33C.GL_TEXTURE_BINDING_2D);
			this.sampler = GL33C.glGetInteger(GL33C.GL_SAMPLER_BINDING);
			for (int i = 0; i < this.enabled.length; i++) {
				this.enabled[i] = GL33C.glIsEnabled(CAPABILITIES[i]);
			}
			try (MemoryStack stack = MemoryStack.stackPush()) {
				IntBuffer values = stack.mallocInt(4);
				GL33C.glGetIntegerv(GL33C.GL_VIEWPORT, values);
				values.get(this.viewport);
				ByteBuffer mask = stack.malloc(4);
				GL33C.glGetBooleanv(GL33C.GL_COLOR_WRITEMASK, mask);
				for (int i = 0; i < this.colorMask.length; i++) {
					// GL returns these booleans as bytes, where nonzero means true.
					this.colorMask[i] = mask.get(i) != 0;
				}
			}
		}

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
			for (int i = 0; i < this.enabled.length; i++) {
				if (this.enabled[i]) {
					GL33C.glEnable(CAPABILITIES[i]);
				} else {
					GL33C.glDisable(CAPABILITIES[i]);
				}
			}
		}
	}
}
