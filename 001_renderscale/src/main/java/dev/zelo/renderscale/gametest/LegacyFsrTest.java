/*
 * Exercises a legacy FSR, RCAS sharpening and grid-downsampling renderer against a plain OpenGL
 * linear framebuffer blit, then drives the live world-scaling presentation. verify is the entry
 * point and runs the phases in a fixed order on the current GL context. Each phase fills an input
 * target with a known gradient pattern, reads results back as RGBA bytes, and compares them by
 * exact equality, by distance, or by edge and alpha checks in verifyImage. PixelStore and the
 * save-and-restore of bindings keep each helper from leaving pack, unpack, texture or framebuffer
 * state changed. The last two phases change the global config and restore every field they touch
 * in finally blocks.
 */
package dev.zelo.renderscale.gametest;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.zelo.renderscale.Constants;
import dev.zelo.renderscale.RenderScale;
import dev.zelo.renderscale.config.RenderScaleConfig;
import dev.zelo.renderscale.render.LegacyFsrRenderer;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;

import org.lwjgl.system.MemoryStack;

import static org.lwjgl.opengl.GL33C.*;

/**
 * Holds only static checks, and every failure is raised as an AssertionError from require; verify
 * is the only method that is not private.
 */
final class LegacyFsrTest {

    /**
     * Closes the renderer partway through and then keeps using it, to prove it rebuilds its
     * resources; try-with-resources closes it again at the end, so close runs twice on this
     * instance.
     */
    static void verify() {
        RenderScaleConfig config = new RenderScaleConfig();
        // The standard bilinear settings must not decide whether FSR/RCAS executes.
        config.forceBilinear = true;
        config.downscaleFilter = RenderScaleConfig.DownscaleFilter.BILINEAR;
        // These starting sizes are replaced by resize at the top of each loop pass; they equal the
        // first size entry.
        TextureTarget input = new TextureTarget(17, 13, false, Minecraft.ON_OSX);
        TextureTarget output = new TextureTarget(35, 27, false, Minecraft.ON_OSX);
        try (LegacyFsrRenderer renderer = new LegacyFsrRenderer()) {
            // Establishes a known state so that blending, scissoring or a partial color mask
            // cannot change what the baseline blit and the renderer write.
            RenderSystem.disableBlend();
            RenderSystem.disableScissor();
            RenderSystem.colorMask(true, true, true, true);
            // Each row is {inputWidth, inputHeight, outputWidth, outputHeight}: roughly 2x
            // upscale, 1:1, and a downscale with ratio min(65/33, 49/25) ≈ 1.96.
            int[][] sizes = {{17, 13, 35, 27}, {35, 27, 35, 27}, {65, 49, 33, 25}};
            for (int[] size : sizes) {
                input.resize(size[0], size[1], Minecraft.ON_OSX);
                output.resize(size[2], size[3], Minecraft.ON_OSX);
                // Refilled after every resize so the input always holds the pattern at the current
                // size.
                fill(input);
                config.fsr = false;
                config.sharpeningMode = RenderScaleConfig.SharpeningMode.OFF;
                // A false return means the renderer ran no pass; the output is then written only
                // by the baseline blit on the next line.
                require(!renderer.blit(input, output, config), "Off must skip every pass");
                // This plain linear blit is the reference that every later distance for this size
                // is measured from.
                byte[] baseline = blit(input, output);
                // The index (height - 1) * width * 4 + 1 is the green byte of the first pixel in
                // the top row, because readback row 0 is the bottom row.
                Constants.LOG.info("Legacy FSR test {}x{} -> {}x{}, input green={}/{}, baseline green={}/{}",
                    input.width, input.height, output.width, output.height,
                    Byte.toUnsignedInt(pixels(input)[1]), Byte.toUnsignedInt(pixels(input)[(input.height - 1) * input.width * 4 + 1]),
                    Byte.toUnsignedInt(baseline[1]), Byte.toUnsignedInt(baseline[(output.height - 1) * output.width * 4 + 1]));

                config.sharpeningMode = RenderScaleConfig.SharpeningMode.RCAS;
                config.sharpeningStrength = 0;
                // Because blit returned false, the output must still be byte-for-byte the baseline
                // written above.
                require(!renderer.blit(input, output, config), "0% must skip every pass");
                require(Arrays.equals(baseline, pixels(output)), "0% changed the destination");

                for (RenderScaleConfig.SharpeningMode mode : new RenderScaleConfig.SharpeningMode[]{
                    RenderScaleConfig.SharpeningMode.RCAS,
                    RenderScaleConfig.SharpeningMode.RCAS_DENOISE
                }) {
                    config.sharpeningMode = mode;
                    config.sharpeningStrength = 100;
                    require(renderer.blit(input, output, config), "Sharpening failed: " + mode);
                    byte[] strong = pixels(output);
                    verifyImage(strong, output.width, output.height);
                    // Distance is zero only when every RGB byte matches, so any positive value
                    // proves the pass altered colors.
                    require(distance(baseline, strong) > 0L, "Sharpening did not change the image");

                    config.sharpeningStrength = 35;
                    require(renderer.blit(input, output, config), "35% sharpening failed");
                    byte[] weak = pixels(output);
                    require(!Arrays.equals(weak, strong), "Sharpening strength has no effect");
                    // Checks that strength scales the effect: the 35% result must lie closer to
                    // the baseline than the 100% result.
                    require(distance(baseline, weak) < distance(baseline, strong), "35% should sharpen less than 100%");
                }

                config.sharpeningMode = RenderScaleConfig.SharpeningMode.OFF;
                config.fsr = true;
                // Only widths are compared, and among these sizes only 65→33 is narrower on
                // output; there FSR alone must decline the downscale.
                if (input.width > output.width) {
                    require(!renderer.blit(input, output, config), "FSR must skip downsampling");
                } else {
                    // Sets deliberately unusual state: a 1x1 scissor, green-only writes, texture
                    // unit 1 and an odd viewport. After the FSR call each value must read back
                    // unchanged, which shows the renderer restores whatever state it modifies.
                    glEnable(GL_BLEND);
                    glEnable(GL_SCISSOR_TEST);
                    glScissor(0, 0, 1, 1);
                    glColorMask(false, true, false, false);
                    glActiveTexture(GL_TEXTURE1);
                    glViewport(2, 3, 11, 9);
                    int framebuffer = glGetInteger(GL_DRAW_FRAMEBUFFER_BINDING);
                    require(renderer.blit(input, output, config), "FSR failed");
                    require(glGetInteger(GL_ACTIVE_TEXTURE) == GL_TEXTURE1, "Active texture leaked");
                    require(glGetInteger(GL_DRAW_FRAMEBUFFER_BINDING) == framebuffer, "Framebuffer binding leaked");
                    require(glIsEnabled(GL_BLEND) && glIsEnabled(GL_SCISSOR_TEST), "Enable state leaked");
                    try (MemoryStack stack = MemoryStack.stackPush()) {
                        IntBuffer viewport = stack.mallocInt(4);
                        glGetIntegerv(GL_VIEWPORT, viewport);
                        require(viewport.get(0) == 2 && viewport.get(1) == 3 && viewport.get(2) == 11 && viewport.get(3) == 9, "Viewport leaked");
                        ByteBuffer mask = stack.malloc(4);
                        glGetBooleanv(GL_COLOR_WRITEMASK, mask);
                        // Only byte 1, green, may be set, matching the green-only mask chosen
                        // before the call.
                        require(mask.get(0) == 0 && mask.get(1) != 0 && mask.get(2) == 0 && mask.get(3) == 0, "Color mask leaked");
                    }
                    // Returns to the clean state from the start of the test so the remaining
                    // passes and comparisons are not clipped or masked.
                    glDisable(GL_BLEND);
                    glDisable(GL_SCISSOR_TEST);
                    glColorMask(true, true, true, true);
                    glActiveTexture(GL_TEXTURE0);
                    byte[] fsr = pixels(output);
                    verifyImage(fsr, output.width, output.height);
                    require(distance(baseline, fsr) > 0L, "FSR did not change the image");
                }
                // glGetError returns one pending error flag and clears it, so a failure here
                // points at GL calls made for the current size.
                require(glGetError() == GL_NO_ERROR, "OpenGL error during FSR/sharpening test");
            }

            // Leaves the targets at the last grid size and leaves config fields changed; the lines
            // after it set every field they rely on.
            verifyGridFiltering(renderer, input, output, config);
            // Explicit close followed by further blits: the renderer must recreate its resources
            // on demand rather than stay unusable.
            renderer.close();
            // 51x39 to 17x13 is exactly 3x, so with FSR off and AUTO selected, the grid path must
            // run and return true.
            input.resize(51, 39, Minecraft.ON_OSX);
            output.resize(17, 13, Minecraft.ON_OSX);
            fill(input);
            config.fsr = false;
            config.downscaleFilter = RenderScaleConfig.DownscaleFilter.AUTO;
            config.sharpeningMode = RenderScaleConfig.SharpeningMode.OFF;
            require(renderer.blit(input, output, config), "Grid renderer did not recover after resource reload");
            verifyImage(pixels(output), output.width, output.height);
            config.sharpeningMode = RenderScaleConfig.SharpeningMode.RCAS;
            require(renderer.blit(input, output, config), "Renderer did not recover after resource reload");
            require(glGetError() == GL_NO_ERROR, "OpenGL error after resource reload");
            // These two phases use the global RenderScale instance and its config, not the local
            // renderer and config above.
            verifyPresentation();
            verifyStandardFiltering();
            Constants.LOG.info("Legacy FSR/grid tests PASSED: upscale/native/downscale, RGSS/SGSS/Auto, "
                + "RCAS modes and strength, zero/off bypass, GL state, resize, reload and world/UI target swap");
        } finally {
            // Runs even after a failed require, freeing both test targets and rebinding the main
            // target for writing.
            input.destroyBuffers();
            output.destroyBuffers();
            Minecraft.getInstance().getMainRenderTarget().bindWrite(true);
        }
    }

    /**
     * Runs RGSS, SGSS and AUTO in that fixed order for each size; the order matters, because SGSS
     * is compared with the stored RGSS result and AUTO with whichever stored result its ratio
     * selects.
     */
    private static void verifyGridFiltering(LegacyFsrRenderer renderer, TextureTarget input, TextureTarget output,
                                            RenderScaleConfig config) {
        // Ratios covered: 2x, 3x, 4x, about 1.96, an asymmetric pair resolving to 2x, about 0.48
        // upscale, 1:1, and 51x13→17x13, which resolves to 1 and is bypassed.
        int[][] sizes = {
            {34, 26, 17, 13}, {51, 39, 17, 13}, {68, 52, 17, 13}, {65, 49, 33, 25},
            {51, 26, 17, 13}, {17, 13, 35, 27}, {35, 27, 35, 27}, {51, 13, 17, 13}
        };
        for (int[] size : sizes) {
            input.resize(size[0], size[1], Minecraft.ON_OSX);
            output.resize(size[2], size[3], Minecraft.ON_OSX);
            fill(input);
            config.fsr = false;
            config.sharpeningMode = RenderScaleConfig.SharpeningMode.OFF;
            config.downscaleFilter = RenderScaleConfig.DownscaleFilter.BILINEAR;
            byte[] baseline = blit(input, output);
            // With BILINEAR selected, the renderer must decline, so the output keeps the baseline
            // from the line above.
            require(!renderer.blit(input, output, config), "Bilinear should use the standard blit");

            // The smaller axis ratio decides; for 51x26→17x13 it is min(3.0, 2.0) = 2.0, so the
            // pair counts as a 2x downscale.
            double ratio = Math.min((double) input.width / output.width, (double) input.height / output.height);
            byte[] automatic = null;
            byte[] rotated = null;
            for (RenderScaleConfig.DownscaleFilter filter : new RenderScaleConfig.DownscaleFilter[]{
                RenderScaleConfig.DownscaleFilter.RGSS,
                RenderScaleConfig.DownscaleFilter.SGSS,
                RenderScaleConfig.DownscaleFilter.AUTO
            }) {
                config.downscaleFilter = filter;
                // Relational operators bind tighter than ==, so the return value is compared with
                // (ratio > 1.0): the grid path must run exactly when downsampling.
                require(renderer.blit(input, output, config) == ratio > 1.0, "Grid filter used outside downsampling: " + filter);
                if (ratio <= 1.0) {
                    require(Arrays.equals(baseline, pixels(output)), "Bypassed grid filter changed the destination");
                    continue;
                }
                byte[] resolved = pixels(output);
                verifyImage(resolved, output.width, output.height);
                require(distance(baseline, resolved) > 0L, "Grid filter is identical to bilinear: " + filter);
                // RGSS comes first in the array, so the stored result exists before SGSS is
                // compared with it; bypassed sizes skip both through continue.
                if (filter == RenderScaleConfig.DownscaleFilter.RGSS) {
                    rotated = resolved;
                }
                if (filter == RenderScaleConfig.DownscaleFilter.SGSS) {
                    require(distance(rotated, resolved) > 0L, "Sparse Grid is identical to Rotated Grid at ratio " + ratio);
                }
                // Auto is expected to pick SGSS from 3x upwards and RGSS below that.
                if (filter == (ratio >= 3.0 ? RenderScaleConfig.DownscaleFilter.SGSS : RenderScaleConfig.DownscaleFilter.RGSS)) {
                    automatic = resolved;
                }
                if (filter == RenderScaleConfig.DownscaleFilter.AUTO) {
                    // AUTO is last in the array, so the stored result is already set. Turning FSR
                    // on afterwards must still run the grid pass and leave its output identical.
                    require(Arrays.equals(automatic, resolved), "Auto chose the wrong grid for ratio " + ratio);
                    config.fsr = true;
                    require(renderer.blit(input, output, config), "FSR toggle bypassed grid downsampling");
                    require(Arrays.equals(resolved, pixels(output)), "FSR altered grid downsampling");
                    config.fsr = false;
                }
                // Unlike the earlier bypass case, 0% sharpening here must still return true,
                // because the grid resolve itself is a pass, and must match the resolve exactly.
                for (RenderScaleConfig.SharpeningMode mode : new RenderScaleConfig.SharpeningMode[]{
                    RenderScaleConfig.SharpeningMode.RCAS,
                    RenderScaleConfig.SharpeningMode.RCAS_DENOISE
                }) {
                    config.sharpeningMode = mode;
                    config.sharpeningStrength = 0;
                    require(renderer.blit(input, output, config), "0% sharpening bypassed grid downsampling");
                    require(Arrays.equals(resolved, pixels(output)), "0% sharpening changed the grid resolve");
                    config.sharpeningStrength = 100;
                    require(renderer.blit(input, output, config), "Grid sharpening failed");
                    byte[] strong = pixels(output);
                    verifyImage(strong, output.width, output.height);
                    require(distance(resolved, strong) > 0L, "Grid sharpening did not change the image");
                    config.sharpeningStrength = 35;
                    require(renderer.blit(input, output, config), "35% grid sharpening failed");
                    require(distance(resolved, pixels(output)) < distance(resolved, strong), "Grid sharpening strength has no effect");
                }
                // Resets sharpening so the next filter's first blit measures the grid resolve
                // alone.
                config.sharpeningMode = RenderScaleConfig.SharpeningMode.OFF;
            }
            require(glGetError() == GL_NO_ERROR, "OpenGL error during grid downsampling");
        }
        Constants.LOG.info("Grid filtering PASSED: RGSS/SGSS overrides, Auto at 2x/3x/4x and odd/asymmetric ratios, "
            + "native/upscale bypass, FSR toggle and sharpening");
    }

    /**
     * For each factor, installs a scaled world target, clears it to a known color, presents it
     * onto the native target, and samples the native framebuffer. The config fields changed here
     * and the resolution are restored in finally.
     */
    private static void verifyPresentation() {
        Minecraft client = Minecraft.getInstance();
        RenderScale scale = RenderScale.getInstance();
        RenderScaleConfig config = RenderScale.getConfig();
        RenderTarget nativeTarget = client.getMainRenderTarget();
        int nativeWidth = client.getWindow().getWidth();
        int nativeHeight = client.getWindow().getHeight();
        float oldScale = config.scale;
        boolean oldFsr = config.fsr;
        int oldTarget = config.targetFrameRate;
        RenderScaleConfig.DownscaleFilter oldFilter = config.downscaleFilter;
        try {
            config.fsr = true;
            config.targetFrameRate = 0;
            config.downscaleFilter = RenderScaleConfig.DownscaleFilter.AUTO;
            for (float factor : new float[]{0.5F, 2.0F, 3.0F}) {
                config.scale = factor;
                scale.onResolutionChanged();
                scale.setShouldScale(true);
                require(client.getMainRenderTarget() == scale.renderTarget, "World target was not installed");
                // The expected size is truncated by the int cast; for example, a width of 1921 at
                // 0.5 gives 960.
                require(scale.renderTarget.width == (int) (nativeWidth * factor)
                    && scale.renderTarget.height == (int) (nativeHeight * factor), "World target was not scaled");
                // As 8-bit values, 0.2, 0.4 and 0.6 become about 51, 102 and 153, which is the (i
                // + 1) * 51 that the readback loop expects within ±2.
                RenderSystem.clearColor(0.2F, 0.4F, 0.6F, 0.0F);
                RenderSystem.clear(GL_COLOR_BUFFER_BIT, Minecraft.ON_OSX);
                scale.setShouldScale(false);
                require(!scale.legacyFsr.isFailed(), "World FSR/grid presentation failed");
                require(client.getMainRenderTarget() == nativeTarget, "Native target was not restored for the HUD");
                require(client.getWindow().getWidth() == nativeWidth && client.getWindow().getHeight() == nativeHeight,
                    "HUD dimensions were not restored");
                // Factors below 1 must report FSR1, factors from 1 up to but not including 3
                // report RGSS, and 3 or more report SGSS; for example, 0.5 → FSR1, 2.0 → RGSS and
                // 3.0 → SGSS.
                String mode = factor < 1.0F ? "FSR1" : factor < 3.0F ? "RGSS" : "SGSS";
                require(scale.getScalingMode().contains(mode), "Debug overlay does not report " + mode);
                int previous = glGetInteger(GL_READ_FRAMEBUFFER_BINDING);
                try (PixelStore ignored = new PixelStore(true); MemoryStack stack = MemoryStack.stackPush()) {
                    ByteBuffer pixel = stack.malloc(4);
                    glBindFramebuffer(GL_READ_FRAMEBUFFER, nativeTarget.frameBufferId);
                    // The clear is uniform, so any pixel would do; the center keeps the sample
                    // away from edge handling.
                    glReadPixels(nativeWidth / 2, nativeHeight / 2, 1, 1, GL_RGBA, GL_UNSIGNED_BYTE, pixel);
                    for (int i = 0; i < 3; i++) {
                        require(Math.abs(Byte.toUnsignedInt(pixel.get(i)) - ((i + 1) * 51)) <= 2,
                            "Scaled world was not copied to the native HUD target");
                    }
                } finally {
                    glBindFramebuffer(GL_READ_FRAMEBUFFER, previous);
                }
            }
        } finally {
            // Repeated here so a require that failed while scaling was active still leaves scaling
            // off before the config is restored.
            scale.setShouldScale(false);
            config.scale = oldScale;
            config.fsr = oldFsr;
            config.targetFrameRate = oldTarget;
            config.downscaleFilter = oldFilter;
            scale.onResolutionChanged();
            nativeTarget.bindWrite(true);
        }
    }

    /**
     * Seven cases with sharpening off. Cases 0, 1 and 5 run at 2x (case 1 with FSR on); cases 2,
     * 3, 4 and 6 run at 0.5x. Case 3 forces bilinear, and case 6 selects a BILINEAR downscale
     * filter. Case 4 repeats case 2 after the forced-bilinear case, which checks that nearest
     * sampling returns.
     */
    private static void verifyStandardFiltering() {
        Minecraft client = Minecraft.getInstance();
        RenderScale scale = RenderScale.getInstance();
        RenderScaleConfig config = RenderScale.getConfig();
        RenderTarget nativeTarget = client.getMainRenderTarget();
        float oldScale = config.scale;
        boolean oldFsr = config.fsr;
        boolean oldBilinear = config.forceBilinear;
        int oldTarget = config.targetFrameRate;
        RenderScaleConfig.SharpeningMode oldSharpening = config.sharpeningMode;
        RenderScaleConfig.DownscaleFilter oldFilter = config.downscaleFilter;
        try {
            config.targetFrameRate = 0;
            config.sharpeningMode = RenderScaleConfig.SharpeningMode.OFF;
            for (int test = 0; test < 7; test++) {
                config.scale = test >= 2 && test != 5 ? 0.5F : 2.0F;
                config.fsr = test == 1;
                config.forceBilinear = test == 3;
                // Scales above 1 always select BILINEAR here, so the 2x cases test the standard
                // filter rather than a grid filter.
                config.downscaleFilter = config.scale > 1.0F || test == 6
                    ? RenderScaleConfig.DownscaleFilter.BILINEAR : RenderScaleConfig.DownscaleFilter.AUTO;
                scale.onResolutionChanged();
                scale.setShouldScale(true);
                require(scale.renderTarget.width == (int) (nativeTarget.width * config.scale)
                    && scale.renderTarget.height == (int) (nativeTarget.height * config.scale),
                    "World target dimensions do not match the requested scale");
                // Writes a 2x2 checker into the bottom-left corner of the world color texture,
                // overwriting whatever it held, then restores the previous texture binding.
                int binding = glGetInteger(GL_TEXTURE_BINDING_2D);
                try (PixelStore ignored = new PixelStore(false); MemoryStack stack = MemoryStack.stackPush()) {
                    ByteBuffer checker = stack.malloc(16);
                    // Gives rows {0, 255} and {255, 0} as opaque gray; PixelStore(false) sets
                    // unpack alignment to 1 with no skips, so the 16 bytes are read tightly.
                    for (int value : new int[]{0, 255, 255, 0}) {
                        checker.put((byte) value).put((byte) value).put((byte) value).put((byte) 255);
                    }
                    // flip sets the limit to the 16 bytes written and the position back to 0, so
                    // the upload reads from the start.
                    checker.flip();
                    glBindTexture(GL_TEXTURE_2D, scale.renderTarget.getColorTextureId());
                    glTexSubImage2D(GL_TEXTURE_2D, 0, 0, 0, 2, 2, GL_RGBA, GL_UNSIGNED_BYTE, checker);
                } finally {
                    glBindTexture(GL_TEXTURE_2D, binding);
                }
                // Keeps blending and scissoring from altering the copy onto the native target.
                RenderSystem.disableBlend();
                RenderSystem.disableScissor();
                scale.setShouldScale(false);
                require(client.getMainRenderTarget() == nativeTarget, "Filtering changed the HUD target");
                int coordinate = config.scale > 1.0F ? 0 : 1;
                // At 2x, native pixel (0,0) covers all four checker texels: (0 + 255 + 255 + 0) /
                // 4 ≈ 128. At 0.5x, native pixel (1,1) samples a quarter texel past the first
                // texel center on each axis. Nearest sampling gives texel (0,0) = 0, and linear
                // filtering gives 255 × (0.25×0.75 + 0.75×0.25) ≈ 96.
                int expected = config.scale > 1.0F ? 128 : config.forceBilinear || test == 6 ? 96 : 0;
                int read = glGetInteger(GL_READ_FRAMEBUFFER_BINDING);
                try (PixelStore ignored = new PixelStore(true); MemoryStack stack = MemoryStack.stackPush()) {
                    ByteBuffer pixel = stack.malloc(4);
                    glBindFramebuffer(GL_READ_FRAMEBUFFER, nativeTarget.frameBufferId);
                    glReadPixels(coordinate, coordinate, 1, 1, GL_RGBA, GL_UNSIGNED_BYTE, pixel);
                    for (int channel = 0; channel < 3; channel++) {
                        int actual = Byte.toUnsignedInt(pixel.get(channel));
                        require(Math.abs(actual - expected) <= 2,
                            "Standard filtering test " + test + " at " + config.scale + "x: expected=" + expected + " actual=" + actual);
                    }
                } finally {
                    glBindFramebuffer(GL_READ_FRAMEBUFFER, read);
                }
                require(glGetError() == GL_NO_ERROR, "OpenGL error during standard filtering test");
            }
            Constants.LOG.info("Standard filtering PASSED: 200% averages all four samples, FSR downsampling fallback, "
                + "50% nearest/linear toggle, resize");
        } finally {
            scale.setShouldScale(false);
            config.scale = oldScale;
            config.fsr = oldFsr;
            config.forceBilinear = oldBilinear;
            config.targetFrameRate = oldTarget;
            config.sharpeningMode = oldSharpening;
            config.downscaleFilter = oldFilter;
            scale.onResolutionChanged();
            nativeTarget.bindWrite(true);
        }
    }

    /**
     * Uploads a pattern that can be checked directly. Green rises from 32 at row 0 to 192 at the
     * top row. For width 17, columns 0–7 get blue 64 and the rest 192. Alpha 0 means any opaque
     * output was produced by the renderer.
     */
    private static void fill(TextureTarget target) {
        int previous = glGetInteger(GL_TEXTURE_BINDING_2D);
        try (PixelStore ignored = new PixelStore(false); MemoryStack stack = MemoryStack.stackPush()) {
            // Red: repeating diagonal pattern, green: vertical gradient, blue: left/right halves, alpha cleared.
            ByteBuffer data = stack.malloc(target.width * target.height * 4);
            for (int y = 0; y < target.height; y++) {
                for (int x = 0; x < target.width; x++) {
                    data.put((byte) (48 + ((x + y * 3) % 7) * 24));
                    // Integer division by height - 1, so a target must be at least two rows tall.
                    data.put((byte) (32 + y * 160 / (target.height - 1)));
                    data.put((byte) (x < target.width / 2 ? 64 : 192));
                    data.put((byte) 0);
                }
            }
            data.flip();
            glBindTexture(GL_TEXTURE_2D, target.getColorTextureId());
            // Texture row 0 is the bottom row, so the green gradient increases upward, which
            // verifyImage depends on.
            glTexSubImage2D(GL_TEXTURE_2D, 0, 0, 0, target.width, target.height, GL_RGBA, GL_UNSIGNED_BYTE, data);
        } finally {
            glBindTexture(GL_TEXTURE_2D, previous);
        }
    }

    /**
     * Stretches the whole input over the whole output with GL_LINEAR and returns the readback,
     * restoring both framebuffer bindings before reading.
     */
    private static byte[] blit(TextureTarget input, TextureTarget output) {
        int read = glGetInteger(GL_READ_FRAMEBUFFER_BINDING);
        int draw = glGetInteger(GL_DRAW_FRAMEBUFFER_BINDING);
        glBindFramebuffer(GL_READ_FRAMEBUFFER, input.frameBufferId);
        glBindFramebuffer(GL_DRAW_FRAMEBUFFER, output.frameBufferId);
        glBlitFramebuffer(0, 0, input.width, input.height, 0, 0, output.width, output.height, GL_COLOR_BUFFER_BIT, GL_LINEAR);
        glBindFramebuffer(GL_READ_FRAMEBUFFER, read);
        glBindFramebuffer(GL_DRAW_FRAMEBUFFER, draw);
        return pixels(output);
    }

    /**
     * Returns width * height * 4 RGBA bytes with the bottom row first. Pack parameters are zeroed
     * so rows are tightly packed, and the read binding is restored even if the read fails.
     */
    private static byte[] pixels(TextureTarget target) {
        int previous = glGetInteger(GL_READ_FRAMEBUFFER_BINDING);
        try (PixelStore ignored = new PixelStore(true); MemoryStack stack = MemoryStack.stackPush()) {
            ByteBuffer data = stack.malloc(target.width * target.height * 4);
            glBindFramebuffer(GL_READ_FRAMEBUFFER, target.frameBufferId);
            glReadPixels(0, 0, target.width, target.height, GL_RGBA, GL_UNSIGNED_BYTE, data);
            byte[] result = new byte[data.remaining()];
            data.get(result);
            return result;
        } finally {
            glBindFramebuffer(GL_READ_FRAMEBUFFER, previous);
        }
    }

    /**
     * Catches a vertical flip or unrendered edges: the bottom-left green must stay near the
     * input's 32 and the top-left green near 192. Blue at both bottom corners must be within 4 of
     * the input's 64 and 192, and every alpha byte must be 255.
     */
    private static void verifyImage(byte[] pixels, int width, int height) {
        int bottomGreen = Byte.toUnsignedInt(pixels[1]);
        int topGreen = Byte.toUnsignedInt(pixels[((height - 1) * width) * 4 + 1]);
        require(bottomGreen < 60 && topGreen > 160, () -> "Image flipped or output edges were not rendered: green="
            + bottomGreen + "/" + topGreen + ", GL error=" + glGetError());
        require(Math.abs(Byte.toUnsignedInt(pixels[2]) - 64) < 5, "Left edge is incorrect");
        require(Math.abs(Byte.toUnsignedInt(pixels[(width - 1) * 4 + 2]) - 192) < 5, "Right edge is incorrect");
        for (int i = 3; i < pixels.length; i += 4) {
            require(Byte.toUnsignedInt(pixels[i]) == 255, "Output must be opaque");
        }
    }

    /**
     * Sums absolute RGB byte differences and skips each alpha byte; two pixels that differ by 3 in
     * red and 1 in blue contribute 4. It iterates over a's length, so b must be at least as long.
     */
    private static long distance(byte[] a, byte[] b) {
        long result = 0L;
        for (int i = 0; i < a.length; i++) {
            if (i % 4 != 3) result += Math.abs(Byte.toUnsignedInt(a[i]) - Byte.toUnsignedInt(b[i]));
        }
        return result;
    }

    /**
     * Saves the four pack or unpack parameters, sets row length and both skips to 0 and alignment
     * to 1, and writes the saved values back on close; each index in values matches the same index
     * in parameters.
     */
    private static final class PixelStore implements AutoCloseable {
        private final int[] parameters;
        private final int[] values = new int[4];

        PixelStore(boolean pack) {
            parameters = pack
                ? new int[]{GL_PACK_ROW_LENGTH, GL_PACK_SKIP_PIXELS, GL_PACK_SKIP_ROWS, GL_PACK_ALIGNMENT}
                : new int[]{GL_UNPACK_ROW_LENGTH, GL_UNPACK_SKIP_PIXELS, GL_UNPACK_SKIP_ROWS, GL_UNPACK_ALIGNMENT};
            for (int i = 0; i < parameters.length; i++) {
                values[i] = glGetInteger(parameters[i]);
                glPixelStorei(parameters[i], i == 3 ? 1 : 0);
            }
        }

        @Override
        public void close() {
            for (int i = 0; i < parameters.length; i++) {
                glPixelStorei(parameters[i], values[i]);
            }
        }
    }

    /**
     * Throws AssertionError whether or not Java assertions are enabled.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }

    // The message is built only on failure, so its GL error query clears no error a later check needs.
    private static void require(boolean condition, Supplier<String> message) {
        if (!condition) throw new AssertionError(message.get());
    }
}
