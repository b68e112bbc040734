/*
 * Exercises the legacy FSR and grid-downsampling renderer inside a running client, throwing
 * AssertionError at the first failed check. verify drives LegacyFsrRenderer directly between two
 * offscreen targets filled with a known pattern and compares each result with a plain linear
 * glBlitFramebuffer baseline. It then runs the grid, presentation and standard-filtering checks,
 * which go through RenderScale's world target and read back the native target. A single
 * RenderScaleConfig is mutated step by step, so each step sets every field it relies on before
 * calling blit. Small helpers fill, read back and compare RGBA bytes, saving GL pixel-store state
 * around each transfer.
 */
package dev.zelo.renderscale.gametest;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.zelo.renderscale.Constants;
import dev.zelo.renderscale.RenderScale;
import dev.zelo.renderscale.config.RenderScaleConfig;
import dev.zelo.renderscale.config.RenderScaleConfig.DownscaleFilter;
import dev.zelo.renderscale.config.RenderScaleConfig.SharpeningMode;
import dev.zelo.renderscale.render.LegacyFsrRenderer;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL33C;
import org.lwjgl.system.MemoryStack;

final class LegacyFsrTest {
	/**
	 * Runs every check in order; the first failing require aborts the rest, while the finally
	 * block still calls m_83930_ on both test targets and m_83947_(true) on the client's main
	 * target.
	 */
	static void verify() {
		RenderScaleConfig config = new RenderScaleConfig();
		// Starts from bilinear settings; downscaleFilter is later overwritten by
		// verifyGridFiltering and set to AUTO before the reload check.
		config.forceBilinear = true;
		config.downscaleFilter = DownscaleFilter.BILINEAR;
		TextureTarget input = new TextureTarget(17, 13, false, Minecraft.f_91002_);
		TextureTarget output = new TextureTarget(35, 27, false, Minecraft.f_91002_);
		
		try (final LegacyFsrRenderer renderer = new LegacyFsrRenderer()) {
			RenderSystem.disableBlend();
			RenderSystem.disableScissor();
			RenderSystem.colorMask(true, true, true, true);

			// Each row is input size then output size: roughly 2x upscale, native 35x27, and 65x49
			// to 33x25, a downscale whose smaller axis ratio is 49/25 = 1.96.
			for (int[] size : new int[][] {{17, 13, 35, 27}, {35, 27, 35, 27}, {65, 49, 33, 25}}) {
				input.m_83941_(size[0], size[1], Minecraft.f_91002_);
				output.m_83941_(size[2], size[3], Minecraft.f_91002_);
				fill(input);

				config.fsr = false;
				config.sharpeningMode = SharpeningMode.OFF;
				// A false return means the renderer drew nothing; the baseline is then made with a
				// linear glBlitFramebuffer and is the reference for every later comparison at this
				// size.
				require(!renderer.blit(input, output, config), "Off must skip every pass");
				final byte[] baseline = blit(input, output);
				
				Constants.LOG.info("Legacy FSR test {}x{} -> {}x{}, input green={}/{}, baseline green={}/{}",
					input.f_83915_, input.f_83916_, output.f_83915_, output.f_83916_,
					Byte.toUnsignedInt(pixels(input)[1]),
					Byte.toUnsignedInt(pixels(input)[(input.f_83916_ - 1) * input.f_83915_ * 4 + 1]),
					Byte.toUnsignedInt(baseline[1]), Byte.toUnsignedInt(baseline[(output.f_83916_ - 1) * output.f_83915_ * 4 + 1]));

				config.sharpeningMode = SharpeningMode.RCAS;
				config.sharpeningStrength = 0;
				require(!renderer.blit(input, output, config), "0% must skip every pass");
				// The renderer just declined, so output must still hold exactly the bytes the
				// reference blit wrote.
				require(Arrays.equals(baseline, pixels(output)), "0% changed the destination");
				
				for (SharpeningMode mode : new SharpeningMode[] {SharpeningMode.RCAS, SharpeningMode.RCAS_DENOISE}) {
					config.sharpeningMode = mode;
					config.sharpeningStrength = 100;
					require(renderer.blit(input, output, config), "Sharpening failed: " + mode);
					byte[] strong = pixels(output);
					verifyImage(strong, output.f_83915_, output.f_83916_);
					// A distance above zero means at least one RGB byte differs from the plain
					// blit.
					require(distance(baseline, strong) > 0, "Sharpening did not change the image");
					
					config.sharpeningStrength = 35;
					require(renderer.blit(input, output, config), "35% sharpening failed");
					byte[] weak = pixels(output);
					require(!Arrays.equals(weak, strong), "Sharpening strength has no effect");
					// Sharpening must scale with strength: 35% has to land strictly closer to the
					// baseline than 100%.
					require(distance(baseline, weak) < distance(baseline, strong), "35% should sharpen less than 100%");
				}
				config.sharpeningMode = SharpeningMode.OFF;

				config.fsr = true;
				// Only the 65x49 to 33x25 case shrinks, and FSR must refuse it by returning false.
				if (input.f_83915_ > output.f_83915_) {
					require(!renderer.blit(input, output, config), "FSR must skip downsampling");
				} else {
					// Set up unusual GL state to check that the renderer restores it afterwards
					GL33C.glEnable(GL33C.GL_BLEND);
					GL33C.glEnable(GL33C.GL_SCISSOR_TEST);
					GL33C.glScissor(0, 0, 1, 1);
					GL33C.glColorMask(false, true, false, false);
					GL33C.glActiveTexture(GL33C.GL_TEXTURE1);
					GL33C.glViewport(2, 3, 11, 9);
					// Recorded before the blit so the binding afterwards can be compared with it.
					final int framebuffer = GL33C.glGetInteger(GL33C.GL_FRAMEBUFFER_BINDING);
					
					require(renderer.blit(input, output, config), "FSR failed");
					require(GL33C.glGetInteger(GL33C.GL_ACTIVE_TEXTURE) == GL33C.GL_TEXTURE1, "Active texture leaked");
					require(GL33C.glGetInteger(GL33C.GL_FRAMEBUFFER_BINDING) == framebuffer, "Framebuffer binding leaked");
					require(GL33C.glIsEnabled(GL33C.GL_BLEND) && GL33C.glIsEnabled(GL33C.GL_SCISSOR_TEST), "Enable state leaked");
					
					try (final MemoryStack stack = MemoryStack.stackPush()) {
						final IntBuffer viewport = stack.mallocInt(4);
						GL33C.glGetIntegerv(GL33C.GL_VIEWPORT, viewport);
						require(viewport.get(0) == 2 && viewport.get(1) == 3 && viewport.get(2) == 11 && viewport.get(3) == 9,
							"Viewport leaked");
						final ByteBuffer mask = stack.malloc(4);
						GL33C.glGetBooleanv(GL33C.GL_COLOR_WRITEMASK, mask);
						// Expects the false, true, false, false mask set above, with the
						// glGetBooleanv bytes read as zero or non-zero.
						require(mask.get(0) == 0 && mask.get(1) != 0 && mask.get(2) == 0 && mask.get(3) == 0, "Color mask leaked");
					}
					// Puts back the blend, scissor, color mask and texture unit set before the
					// loop, so the next size starts from that state; the viewport stays at 2, 3,
					// 11, 9.
					GL33C.glDisable(GL33C.GL_BLEND);
					GL33C.glDisable(GL33C.GL_SCISSOR_TEST);
					GL33C.glColorMask(true, true, true, true);
					GL33C.glActiveTexture(GL33C.GL_TEXTURE0);

					final byte[] fsr = pixels(output);
					verifyImage(fsr, output.f_83915_, output.f_83916_);
					require(distance(baseline, fsr) > 0, "FSR did not change the image");
				}
				// glGetError also clears the flag, so each size reports only errors raised since
				// the previous check.
				require(GL33C.glGetError() == GL33C.GL_NO_ERROR, "OpenGL error during FSR/sharpening test");
			}
			verifyGridFiltering(renderer, input, output, config);

			// Closing simulates a resource reload; the renderer must rebuild its resources on the next blit
			renderer.close();
			// 51x39 to 17x13 is exactly 3x on both axes, so with AUTO the renderer must take the
			// grid path and return true, not bypass.
			input.m_83941_(51, 39, Minecraft.f_91002_);
			output.m_83941_(17, 13, Minecraft.f_91002_);
			fill(input);
			config.fsr = false;
			config.downscaleFilter = DownscaleFilter.AUTO;
			config.sharpeningMode = SharpeningMode.OFF;
			require(renderer.blit(input, output, config), "Grid renderer did not recover after resource reload");
			verifyImage(pixels(output), output.f_83915_, output.f_83916_);
			config.sharpeningMode = SharpeningMode.RCAS;
			// Turning RCAS on after the reload checks that the sharpening resources are rebuilt as
			// well.
			require(renderer.blit(input, output, config), "Renderer did not recover after resource reload");
			require(GL33C.glGetError() == GL33C.GL_NO_ERROR, "OpenGL error after resource reload");

			verifyPresentation();
			verifyStandardFiltering();
			Constants.LOG.info("Legacy FSR/grid tests PASSED: upscale/native/downscale, RGSS/SGSS/Auto, RCAS modes and strength, zero/off bypass, GL state, resize, reload and world/UI target swap");
		} finally {
			input.m_83930_();
			output.m_83930_();
			Minecraft.m_91087_().m_91385_().m_83947_(true);
		}
	}

	/**
	 * For each size, checks that RGSS, SGSS and AUTO run only when downsampling, differ from
	 * bilinear and from each other, that AUTO matches the explicit filter expected for the ratio,
	 * and that the FSR flag and RCAS strength behave on the grid result.
	 */
	private static void verifyGridFiltering(LegacyFsrRenderer renderer, TextureTarget input, TextureTarget output,
		RenderScaleConfig config) {
		// Ratios: 2, 3, 4, 1.96, 2 (51x26 gives 3 and 2), upscale, native, and 1 (51x13 gives 3
		// and 1), which must bypass.
		for (int[] size : new int[][] {
			{34, 26, 17, 13}, {51, 39, 17, 13}, {68, 52, 17, 13}, {65, 49, 33, 25},
			{51, 26, 17, 13}, {17, 13, 35, 27}, {35, 27, 35, 27}, {51, 13, 17, 13}
		}) {
			input.m_83941_(size[0], size[1], Minecraft.f_91002_);
			output.m_83941_(size[2], size[3], Minecraft.f_91002_);
			fill(input);
			config.fsr = false;
			config.sharpeningMode = SharpeningMode.OFF;
			config.downscaleFilter = DownscaleFilter.BILINEAR;
			final byte[] baseline = blit(input, output);
			// BILINEAR must fall back to the standard blit, leaving the baseline in output.
			require(!renderer.blit(input, output, config), "Bilinear should use the standard blit");
			// The smaller axis ratio decides: for 51x26 to 17x13, min(3.0, 2.0) = 2.0.
			final double ratio = Math.min((double)input.f_83915_ / output.f_83915_,
				(double)input.f_83916_ / output.f_83916_);
			byte[] automatic = null;
			byte[] rotated = null;
			// Order matters: RGSS must run before SGSS so rotated is set, and both before AUTO so
			// automatic is set.
			for (DownscaleFilter filter : new DownscaleFilter[] {
				DownscaleFilter.RGSS, DownscaleFilter.SGSS, DownscaleFilter.AUTO
			}) {
				config.downscaleFilter = filter;
				// Relational operators bind tighter than ==, so this compares blit's result with
				// ratio > 1.0: it must draw exactly when downsampling.
				require(renderer.blit(input, output, config) == ratio > 1.0, "Grid filter used outside downsampling: " + filter);
				if (ratio <= 1.0) {
					require(Arrays.equals(baseline, pixels(output)), "Bypassed grid filter changed the destination");
					continue;
				}
				final byte[] resolved = pixels(output);
				verifyImage(resolved, output.f_83915_, output.f_83916_);
				require(distance(baseline, resolved) > 0, "Grid filter is identical to bilinear: " + filter);
				if (filter == DownscaleFilter.RGSS) {
					rotated = resolved;
				}
				if (filter == DownscaleFilter.SGSS) {
					require(distance(rotated, resolved) > 0, "Sparse Grid is identical to Rotated Grid at ratio " + ratio);
				}
				// Keeps the explicit result AUTO must match: SGSS at ratio 3.0 or more, RGSS
				// below, so 68x52 to 17x13 (ratio 4) expects SGSS and 65x49 to 33x25 expects RGSS.
				if (filter == (ratio >= 3.0 ? DownscaleFilter.SGSS : DownscaleFilter.RGSS)) {
					automatic = resolved;
				}
				if (filter == DownscaleFilter.AUTO) {
					require(Arrays.equals(automatic, resolved), "Auto chose the wrong grid for ratio " + ratio);
					// With FSR on, the grid path must still run and give the same bytes, since FSR
					// never applies to downsampling.
					config.fsr = true;
					require(renderer.blit(input, output, config), "FSR toggle bypassed grid downsampling");
					require(Arrays.equals(resolved, pixels(output)), "FSR altered grid downsampling");
					config.fsr = false;
				}
				for (SharpeningMode mode : new SharpeningMode[] {SharpeningMode.RCAS, SharpeningMode.RCAS_DENOISE}) {
					config.sharpeningMode = mode;
					config.sharpeningStrength = 0;
					// At 0% the grid pass still runs, so blit returns true, but the sharpening
					// stage must leave the resolve untouched.
					require(renderer.blit(input, output, config), "0% sharpening bypassed grid downsampling");
					require(Arrays.equals(resolved, pixels(output)), "0% sharpening changed the grid resolve");
					config.sharpeningStrength = 100;
					require(renderer.blit(input, output, config), "Grid sharpening failed");
					final byte[] strong = pixels(output);
					verifyImage(strong, output.f_83915_, output.f_83916_);
					require(distance(resolved, strong) > 0, "Grid sharpening did not change the image");
					config.sharpeningStrength = 35;
					require(renderer.blit(input, output, config), "35% grid sharpening failed");
					require(distance(resolved, pixels(output)) < distance(resolved, strong),
						"Grid sharpening strength has no effect");
				}
				config.sharpeningMode = SharpeningMode.OFF;
			}
			require(GL33C.glGetError() == GL33C.GL_NO_ERROR, "OpenGL error during grid downsampling");
		}
		Constants.LOG.info("Grid filtering PASSED: RGSS/SGSS overrides, Auto at 2x/3x/4x and odd/asymmetric ratios, native/upscale bypass, FSR toggle and sharpening");
	}

	/**
	 * Renders through RenderScale's world target at 0.5x, 2x and 3x, clears it to a known color,
	 * presents it and reads the centre of the native target back, checking the chosen mode and
	 * that the native target and window size return for the HUD.
	 */
	private static void verifyPresentation() {
		final Minecraft client = Minecraft.m_91087_();
		final RenderScale scale = RenderScale.getInstance();
		final RenderScaleConfig config = RenderScale.getConfig();
		final RenderTarget nativeTarget = client.m_91385_();
		final int nativeWidth = client.m_91268_().m_85441_();
		final int nativeHeight = client.m_91268_().m_85442_();
		final float oldScale = config.scale;
		final boolean oldFsr = config.fsr;
		final int oldTarget = config.targetFrameRate;
		final DownscaleFilter oldFilter = config.downscaleFilter;
		try {
			config.fsr = true;
			config.targetFrameRate = 0;
			config.downscaleFilter = DownscaleFilter.AUTO;
			// 0.5 upscales and must report FSR1; 2.0 downsamples by 2 and must report RGSS; 3.0
			// reaches the SGSS threshold.
			for (float factor : new float[] {0.5f, 2.0f, 3.0f}) {
				config.scale = factor;
				scale.onResolutionChanged();
				scale.setShouldScale(true);
				require(client.m_91385_() == scale.renderTarget, "World target was not installed");
				require(scale.renderTarget.f_83915_ == (int)(nativeWidth * factor)
						&& scale.renderTarget.f_83916_ == (int)(nativeHeight * factor), "World target was not scaled");
				// These channels become bytes 51, 102 and 153, which is the (i + 1) * 51 checked
				// after presentation within 2.
				RenderSystem.clearColor(0.2f, 0.4f, 0.6f, 0);
				RenderSystem.clear(GL33C.GL_COLOR_BUFFER_BIT, Minecraft.f_91002_);
				// Turning scaling off is what presents the world target into the native target.
				scale.setShouldScale(false);
				require(!scale.legacyFsr.isFailed(), "World FSR/grid presentation failed");
				require(client.m_91385_() == nativeTarget, "Native target was not restored for the HUD");
				require(client.m_91268_().m_85441_() == nativeWidth
					&& client.m_91268_().m_85442_() == nativeHeight, "HUD dimensions were not restored");
				final String mode = factor < 1.0f ? "FSR1" : factor < 3.0f ? "RGSS" : "SGSS";
				require(scale.getScalingMode().contains(mode), "Debug overlay does not report " + mode);
				// The read framebuffer binding is saved so the readback below leaves it unchanged.
				final int previous = GL33C.glGetInteger(GL33C.GL_READ_FRAMEBUFFER_BINDING);
				try (PixelStore ignored = new PixelStore(true);
						MemoryStack stack = MemoryStack.stackPush()) {
					final ByteBuffer pixel = stack.malloc(4);
					GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, nativeTarget.f_83920_);
					GL33C.glReadPixels(nativeWidth / 2, nativeHeight / 2, 1, 1, GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE, pixel);
					for (int i = 0; i < 3; i++) {
						require(Math.abs(Byte.toUnsignedInt(pixel.get(i)) - (i + 1) * 51) <= 2,
							"Scaled world was not copied to the native HUD target");
					}
				} finally {
					GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, previous);
				}
			}
		} finally {
			// Restores the touched config fields and calls onResolutionChanged so the world target
			// matches the restored scale, even after a failure.
			scale.setShouldScale(false);
			config.scale = oldScale;
			config.fsr = oldFsr;
			config.targetFrameRate = oldTarget;
			config.downscaleFilter = oldFilter;
			scale.onResolutionChanged();
			nativeTarget.m_83947_(true);
		}
	}

	/**
	 * Writes a 2x2 checkerboard into the world target's corner, presents it and reads one native
	 * pixel whose value shows which filter was used.
	 */
	private static void verifyStandardFiltering() {
		final Minecraft client = Minecraft.m_91087_();
		final RenderScale scale = RenderScale.getInstance();
		final RenderScaleConfig config = RenderScale.getConfig();
		final RenderTarget nativeTarget = client.m_91385_();
		final float oldScale = config.scale;
		final boolean oldFsr = config.fsr;
		final boolean oldBilinear = config.forceBilinear;
		final int oldTarget = config.targetFrameRate;
		final SharpeningMode oldSharpening = config.sharpeningMode;
		final DownscaleFilter oldFilter = config.downscaleFilter;
		try {
			config.targetFrameRate = 0;
			config.sharpeningMode = SharpeningMode.OFF;
			// Tests 0, 1 and 5 run at 2x (1 with FSR on, 5 after returning from 0.5x); 2 and 4 at
			// 0.5x with AUTO expect nearest; 3 with forceBilinear and 6 with BILINEAR expect
			// linear.
			for (int test = 0; test < 7; test++) {
				config.scale = test >= 2 && test != 5 ? 0.5f : 2.0f;
				config.fsr = test == 1;
				config.forceBilinear = test == 3;
				config.downscaleFilter = config.scale > 1 || test == 6 ? DownscaleFilter.BILINEAR : DownscaleFilter.AUTO;
				scale.onResolutionChanged();
				scale.setShouldScale(true);
				// Sizes follow the native target times the scale, truncated by the int cast.
				require(scale.renderTarget.f_83915_ == (int)(nativeTarget.f_83915_ * config.scale)
					&& scale.renderTarget.f_83916_ == (int)(nativeTarget.f_83916_ * config.scale),
					"World target dimensions do not match the requested scale");
				final int binding = GL33C.glGetInteger(GL33C.GL_TEXTURE_BINDING_2D);
				// Write a 2x2 black/white checkerboard into the corner of the world target
				try (PixelStore ignored = new PixelStore(false);
						MemoryStack stack = MemoryStack.stackPush()) {
					// Bytes go in row by row from the texture origin: 0 and 255 in row 0, then 255
					// and 0 in row 1, each with opaque alpha.
					final ByteBuffer checker = stack.malloc(16);
					for (int value : new int[] {0, 255, 255, 0}) {
						checker.put((byte)value).put((byte)value).put((byte)value).put((byte)255);
					}
					checker.flip();
					GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, scale.renderTarget.m_83975_());
					GL33C.glTexSubImage2D(GL33C.GL_TEXTURE_2D, 0, 0, 0, 2, 2, GL33C.GL_RGBA,
						GL33C.GL_UNSIGNED_BYTE, checker);
				} finally {
					GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, binding);
				}
				RenderSystem.disableBlend();
				RenderSystem.disableScissor();
				scale.setShouldScale(false);
				require(client.m_91385_() == nativeTarget, "Filtering changed the HUD target");
				// At 2x native pixel (0,0) covers all four texels, whose average is 127.5, so 128
				// within 2; at 0.5x pixel (1,1) is read.
				final int coordinate = config.scale > 1 ? 0 : 1;
				// Nearest sampling at 0.5x maps native pixel (1,1) to texel (0,0), which is 0.
				final int expected = config.scale > 1 ? 128 : config.forceBilinear || test == 6 ? 96 : 0;
				final int read = GL33C.glGetInteger(GL33C.GL_READ_FRAMEBUFFER_BINDING);
				try (PixelStore ignored = new PixelStore(true);
						MemoryStack stack = MemoryStack.stackPush()) {
					final ByteBuffer pixel = stack.malloc(4);
					GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, nativeTarget.f_83920_);
					GL33C.glReadPixels(coordinate, coordinate, 1, 1, GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE, pixel);
					for (int channel = 0; channel < 3; channel++) {
						final int actual = Byte.toUnsignedInt(pixel.get(channel));
						require(Math.abs(actual - expected) <= 2, "Standard filtering test " + test + " at " + config.scale
							+ "x: expected=" + expected + " actual=" + actual);
					}
				} finally {
					GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, read);
				}
				require(GL33C.glGetError() == GL33C.GL_NO_ERROR, "OpenGL error during standard filtering test");
			}
			Constants.LOG.info("Standard filtering PASSED: 200% averages all four samples, FSR downsampling fallback, 50% nearest/linear toggle, resize");
		} finally {
			scale.setShouldScale(false);
			config.scale = oldScale;
			config.fsr = oldFsr;
			config.forceBilinear = oldBilinear;
			config.targetFrameRate = oldTarget;
			config.sharpeningMode = oldSharpening;
			config.downscaleFilter = oldFilter;
			scale.onResolutionChanged();
			nativeTarget.m_83947_(true);
		}
	}

	// Fills the target with a pattern: noisy red, vertical green gradient, blue split into left/right halves
	private static void fill(TextureTarget target) {
		// The texture binding is saved and restored so the upload does not change which texture
		// later GL calls see.
		final int previous = GL33C.glGetInteger(GL33C.GL_TEXTURE_BINDING_2D);
		try (PixelStore ignored = new PixelStore(false); MemoryStack stack = MemoryStack.stackPush()) {
			final ByteBuffer data = stack.malloc(target.f_83915_ * target.f_83916_ * 4);
			for (int y = 0; y < target.f_83916_; y++) {
				for (int x = 0; x < target.f_83915_; x++) {
					// Red steps through 7 values from 48 to 192, so neighbouring pixels differ and
					// sharpening has edges to act on.
					data.put((byte)(48 + ((x + y * 3) % 7) * 24));
					// Green rises from 32 on row 0 to 192 on the last row; the height must be at
					// least 2 for this division, which every size here meets.
					data.put((byte)(32 + y * 160 / (target.f_83916_ - 1)));
					data.put((byte)(x < target.f_83915_ / 2 ? 64 : 192));
					data.put((byte)0);
				}
			}
			data.flip();
			GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, target.m_83975_());
			GL33C.glTexSubImage2D(GL33C.GL_TEXTURE_2D, 0, 0, 0, target.f_83915_, target.f_83916_,
				GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE, data);
		} finally {
			GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, previous);
		}
	}

	/**
	 * Makes the reference image with a linear glBlitFramebuffer over the full rectangles,
	 * restoring both framebuffer bindings before reading output back.
	 */
	private static byte[] blit(TextureTarget input, TextureTarget output) {
		final int read = GL33C.glGetInteger(GL33C.GL_READ_FRAMEBUFFER_BINDING);
		final int draw = GL33C.glGetInteger(GL33C.GL_DRAW_FRAMEBUFFER_BINDING);
		GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, input.f_83920_);
		GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, output.f_83920_);
		GL33C.glBlitFramebuffer(0, 0, input.f_83915_, input.f_83916_, 0, 0, output.f_83915_, output.f_83916_,
			GL33C.GL_COLOR_BUFFER_BIT, GL33C.GL_LINEAR);
		GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, read);
		GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, draw);
		return pixels(output);
	}

	/**
	 * Returns the whole target as tightly packed RGBA bytes, bottom row first, since glReadPixels
	 * starts at the lower-left corner.
	 */
	private static byte[] pixels(TextureTarget target) {
		final int previous = GL33C.glGetInteger(GL33C.GL_READ_FRAMEBUFFER_BINDING);
		try (PixelStore ignored = new PixelStore(true); MemoryStack stack = MemoryStack.stackPush()) {
			final ByteBuffer data = stack.malloc(target.f_83915_ * target.f_83916_ * 4);
			GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, target.f_83920_);
			GL33C.glReadPixels(0, 0, target.f_83915_, target.f_83916_, GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE, data);
			final byte[] result = new byte[data.remaining()];
			data.get(result);
			return result;
		} finally {
			GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, previous);
		}
	}

	/**
	 * Checks orientation and edge coverage from the pattern fill writes: green at the first pixel
	 * of the bottom row must stay near 32 and at the first pixel of the top row near 192, blue
	 * must be near 64 at the left end and 192 at the right end of the bottom row, and every alpha
	 * must be 255.
	 */
	private static void verifyImage(byte[] pixels, int width, int height) {
		final int bottomGreen = Byte.toUnsignedInt(pixels[1]);
		// Index (height - 1) * width * 4 + 1 is the green byte of the top row's first pixel; a
		// vertical flip swaps it with the bottom row's value and fails the check.
		final int topGreen = Byte.toUnsignedInt(pixels[((height - 1) * width) * 4 + 1]);
		require(bottomGreen < 60 && topGreen > 160,
			() -> "Image flipped or output edges were not rendered: green=" + bottomGreen + "/" + topGreen
				+ ", GL error=" + GL33C.glGetError());
		require(Math.abs(Byte.toUnsignedInt(pixels[2]) - 64) < 5, "Left edge is incorrect");
		require(Math.abs(Byte.toUnsignedInt(pixels[((width - 1) * 4) + 2]) - 192) < 5, "Right edge is incorrect");
		for (int i = 3; i < pixels.length; i += 4) {
			require(Byte.toUnsignedInt(pixels[i]) == 255, "Output must be opaque");
		}
	}

	// Sum of absolute RGB differences, ignoring alpha
	private static long distance(byte[] a, byte[] b) {
		// Loops over a's length, so b must be at least as long; every call compares reads of the
		// same target.
		long result = 0;
		for (int i = 0; i < a.length; i++) {
			if (i % 4 != 3) {
				result += Math.abs(Byte.toUnsignedInt(a[i]) - Byte.toUnsignedInt(b[i]));
			}
		}
		return result;
	}

	// Temporarily sets tightly packed pixel store parameters and restores the previous values on close
	private static final class PixelStore implements AutoCloseable {
		private final int[] parameters;
		private final int[] values = new int[4];

		/**
		 * pack selects the parameters glReadPixels uses; otherwise the unpack ones used by
		 * glTexSubImage2D.
		 */
		PixelStore(boolean pack) {
			this.parameters = pack ? new int[] {
				GL33C.GL_PACK_ROW_LENGTH, GL33C.GL_PACK_SKIP_PIXELS,
				GL33C.GL_PACK_SKIP_ROWS, GL33C.GL_PACK_ALIGNMENT
			} : new int[] {
				GL33C.GL_UNPACK_ROW_LENGTH, GL33C.GL_UNPACK_SKIP_PIXELS,
				GL33C.GL_UNPACK_SKIP_ROWS, GL33C.GL_UNPACK_ALIGNMENT
			};
			for (int i = 0; i < this.parameters.length; i++) {
				this.values[i] = GL33C.glGetInteger(this.parameters[i]);
				// Index 3 is the alignment, set to 1 so rows of any width are packed without
				// padding; row length and skips are set to 0.
				GL33C.glPixelStorei(this.parameters[i], i == 3 ? 1 : 0);
			}
		}

		@Override
		public void close() {
			for (int i = 0; i < this.parameters.length; i++) {
				// Restores the values saved in the constructor, in the same parameter order.
				GL33C.glPixelStorei(this.parameters[i], this.values[i]);
			}
		}
	}

	/**
	 * Throws AssertionError so a failed check stops the run with its message.
	 */
	private static void require(boolean condition, String message) {
		if (!condition) {
			throw new AssertionError(message);
		}
	}

	// The message is built only on failure, so its GL error query clears no error a later check needs.
	private static void require(boolean condition, Supplier<String> message) {
		if (!condition) {
			throw new AssertionError(message.get());
		}
	}
}
