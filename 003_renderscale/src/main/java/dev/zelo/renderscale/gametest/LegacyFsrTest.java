/*
 * Exercises LegacyFsrRenderer and the RenderScale world-target path against live OpenGL state,
 * throwing AssertionError at the first failed check. verify fills a source target with a known
 * gradient, takes a plain GL_LINEAR framebuffer blit as the baseline, then runs the renderer under
 * each sharpening, FSR and grid-downscale setting. It compares read-back pixels either by exact
 * equality or by a summed RGB distance. verifyGridFiltering, verifyPresentation and
 * verifyStandardFiltering run after that loop; the last two drive the shared RenderScale instance
 * and its global config, saving and restoring the fields they change. PixelStore and the saved
 * bindings stop each upload or readback from leaking GL state into the next check.
 */
package dev.zelo.renderscale.gametest;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.zelo.renderscale.Constants;
import dev.zelo.renderscale.RenderScale;
import dev.zelo.renderscale.config.RenderScaleConfig;
import dev.zelo.renderscale.render.LegacyFsrRenderer;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.function.Supplier;

import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_6367;

import org.lwjgl.opengl.GL33C;
import org.lwjgl.system.MemoryStack;

final class LegacyFsrTest {

    /**
     * Every check throws on failure, so the PASSED line is logged only when all checks here and in
     * the three helpers succeed.
     */
    static void verify() {
        RenderScaleConfig config = new RenderScaleConfig();
        // forceBilinear with the BILINEAR downscale filter keeps grid downsampling off in the
        // first loop, so its downscale size exercises the FSR skip path instead.
        config.forceBilinear = true;
        config.downscaleFilter = RenderScaleConfig.DownscaleFilter.BILINEAR;
        class_6367 input = new class_6367(17, 13, false, class_310.field_1703);
        class_6367 output = new class_6367(35, 27, false, class_310.field_1703);

        try (LegacyFsrRenderer renderer = new LegacyFsrRenderer()) {
            // Start from a known blend, scissor and color mask state.
            RenderSystem.disableBlend();
            RenderSystem.disableScissor();
            RenderSystem.colorMask(true, true, true, true);
            // Each row is input size then output size: roughly 2x upscale, native 1x, and roughly
            // 2x downscale.
            int[][] sizes = {{17, 13, 35, 27}, {35, 27, 35, 27}, {65, 49, 33, 25}};
            for (int[] size : sizes) {
                input.method_1234(size[0], size[1], class_310.field_1703);
                output.method_1234(size[2], size[3], class_310.field_1703);
                // The source is refilled after each method_1234 call so the gradient spans the
                // current size.
                fill(input);

                config.fsr = false;
                config.sharpeningMode = RenderScaleConfig.SharpeningMode.OFF;
                // With fsr false and sharpening OFF the renderer must return false; the baseline
                // is then made by a separate GL_LINEAR blit into the same output.
                require(!renderer.blit(input, output, config), "Off must skip every pass");
                byte[] baseline = blit(input, output);
                // Logs the green of the first pixel in the bottom and top rows. Readback starts at
                // the bottom row, so (field_1481 - 1) * field_1482 * 4 + 1 is the top row; for
                // 35x27 that is 26 * 35 * 4 + 1 = 3641.
                Constants.LOG.info(
                        "Legacy FSR test {}x{} -> {}x{}, input green={}/{}, baseline green={}/{}",
                        input.field_1482,
                        input.field_1481,
                        output.field_1482,
                        output.field_1481,
                        Byte.toUnsignedInt(pixels(input)[1]),
                        Byte.toUnsignedInt(pixels(input)[(input.field_1481 - 1) * input.field_1482 * 4 + 1]),
                        Byte.toUnsignedInt(baseline[1]),
                        Byte.toUnsignedInt(baseline[(output.field_1481 - 1) * output.field_1482 * 4 + 1])
                );

                config.sharpeningMode = RenderScaleConfig.SharpeningMode.RCAS;
                config.sharpeningStrength = 0;
                // Strength 0 must count as off even with RCAS selected, and the false return must
                // leave the baseline pixels in output untouched.
                require(!renderer.blit(input, output, config), "0% must skip every pass");
                require(Arrays.equals(baseline, pixels(output)), "0% changed the destination");

                for (RenderScaleConfig.SharpeningMode mode : new RenderScaleConfig.SharpeningMode[]{
                        RenderScaleConfig.SharpeningMode.RCAS,
                        RenderScaleConfig.SharpeningMode.RCAS_DENOISE
                }) {
                    config.sharpeningMode = mode;
                    config.sharpeningStrength = 100;
                    // At 100% each mode must run, keep orientation, edges and opacity, and move
                    // the image away from the baseline.
                    require(renderer.blit(input, output, config), "Sharpening failed: " + mode);
                    byte[] strong = pixels(output);
                    verifyImage(strong, output.field_1482, output.field_1481);
                    require(distance(baseline, strong) > 0, "Sharpening did not change the image");

                    config.sharpeningStrength = 35;
                    require(renderer.blit(input, output, config), "35% sharpening failed");
                    byte[] weak = pixels(output);
                    // A weaker strength must give a different image that lies strictly closer to
                    // the baseline by the RGB distance sum.
                    require(!Arrays.equals(weak, strong), "Sharpening strength has no effect");
                    require(distance(baseline, weak) < distance(baseline, strong),
                            "35% should sharpen less than 100%");
                }
                // Sharpening is turned off so any change in the FSR check below comes from FSR
                // alone.
                config.sharpeningMode = RenderScaleConfig.SharpeningMode.OFF;

                config.fsr = true;
                // Only field_1482 is compared. Of the three sizes, only 65x49 -> 33x25 takes this
                // branch, where FSR must return false.
                if (input.field_1482 > output.field_1482) {
                    require(!renderer.blit(input, output, config), "FSR must skip downsampling");
                } else {
                    // Set non-default GL state and check that the FSR pass restores all of it.
                    GL33C.glEnable(GL33C.GL_BLEND);
                    GL33C.glEnable(GL33C.GL_SCISSOR_TEST);
                    // With a 1x1 scissor and only green writable, a pass drawn under the caller's
                    // state would leave most of the output unchanged, and verifyImage and the
                    // distance check below would catch that.
                    GL33C.glScissor(0, 0, 1, 1);
                    GL33C.glColorMask(false, true, false, false);
                    GL33C.glActiveTexture(GL33C.GL_TEXTURE1);
                    GL33C.glViewport(2, 3, 11, 9);
                    // The binding is recorded before the pass, so the check compares against
                    // whatever target was bound rather than a fixed one.
                    int framebuffer = GL33C.glGetInteger(GL33C.GL_FRAMEBUFFER_BINDING);
                    require(renderer.blit(input, output, config), "FSR failed");
                    require(GL33C.glGetInteger(GL33C.GL_ACTIVE_TEXTURE) == GL33C.GL_TEXTURE1,
                            "Active texture leaked");
                    require(GL33C.glGetInteger(GL33C.GL_FRAMEBUFFER_BINDING) == framebuffer,
                            "Framebuffer binding leaked");
                    require(GL33C.glIsEnabled(GL33C.GL_BLEND) && GL33C.glIsEnabled(GL33C.GL_SCISSOR_TEST),
                            "Enable state leaked");
                    // GL reports the color mask as four boolean bytes, where 0 means false.
                    try (MemoryStack stack = MemoryStack.stackPush()) {
                        IntBuffer viewport = stack.mallocInt(4);
                        GL33C.glGetIntegerv(GL33C.GL_VIEWPORT, viewport);
                        require(viewport.get(0) == 2 && viewport.get(1) == 3 && viewport.get(2) == 11
                                && viewport.get(3) == 9, "Viewport leaked");
                        ByteBuffer mask = stack.malloc(4);
                        GL33C.glGetBooleanv(GL33C.GL_COLOR_WRITEMASK, mask);
                        require(mask.get(0) == 0 && mask.get(1) != 0 && mask.get(2) == 0 && mask.get(3) == 0,
                                "Color mask leaked");
                    }
                    // The defaults are restored here so later passes and readbacks start from the
                    // state set at the top of the try block.
                    GL33C.glDisable(GL33C.GL_BLEND);
                    GL33C.glDisable(GL33C.GL_SCISSOR_TEST);
                    GL33C.glColorMask(true, true, true, true);
                    GL33C.glActiveTexture(GL33C.GL_TEXTURE0);
                    // At native or upscale size, FSR must keep orientation and opacity and must
                    // differ from the linear baseline.
                    byte[] fsr = pixels(output);
                    verifyImage(fsr, output.field_1482, output.field_1481);
                    require(distance(baseline, fsr) > 0, "FSR did not change the image");
                }
                // glGetError also clears the reported error, so each size starts without a pending
                // one.
                require(GL33C.glGetError() == GL33C.GL_NO_ERROR, "OpenGL error during FSR/sharpening test");
            }
            // Runs on the same renderer and targets. The lines after it set every config field
            // they rely on, so the settings it leaves behind do not matter.
            verifyGridFiltering(renderer, input, output, config);
            // Closed explicitly inside try-with-resources, so close runs a second time on exit.
            renderer.close();

            // After being closed, the renderer must recreate its resources on the next blit.
            input.method_1234(51, 39, class_310.field_1703);
            output.method_1234(17, 13, class_310.field_1703);
            fill(input);
            config.fsr = false;
            config.downscaleFilter = RenderScaleConfig.DownscaleFilter.AUTO;
            config.sharpeningMode = RenderScaleConfig.SharpeningMode.OFF;
            require(renderer.blit(input, output, config), "Grid renderer did not recover after resource reload");
            verifyImage(pixels(output), output.field_1482, output.field_1481);
            // RCAS on top of the grid resolve is a second path that must work again after close.
            config.sharpeningMode = RenderScaleConfig.SharpeningMode.RCAS;
            require(renderer.blit(input, output, config), "Renderer did not recover after resource reload");
            require(GL33C.glGetError() == GL33C.GL_NO_ERROR, "OpenGL error after resource reload");
            // These two use the shared RenderScale instance and its global config, not the local
            // config above.
            verifyPresentation();
            verifyStandardFiltering();
            Constants.LOG.info("Legacy FSR/grid tests PASSED: upscale/native/downscale, RGSS/SGSS/Auto, "
                    + "RCAS modes and strength, zero/off bypass, GL state, resize, reload and world/UI target swap");
        } finally {
            // Runs after a failed check as well, so an AssertionError still reaches these calls.
            input.method_1238();
            output.method_1238();
            class_310.method_1551().method_1522().method_1235(true);
        }
    }

    /**
     * The outcome for each size depends on ratio, the smaller of the two axis ratios. Above 1,
     * each grid filter must run and differ from bilinear; otherwise the renderer must leave the
     * baseline in place. AUTO must equal SGSS at ratio 3 or more and RGSS below, so the filters
     * run in the order RGSS, SGSS, AUTO; rotated and automatic are set before they are read.
     */
    private static void verifyGridFiltering(
            LegacyFsrRenderer renderer,
            class_6367 input,
            class_6367 output,
            RenderScaleConfig config
    ) {
        // Ratios are 2, 3, 4, 1.96, 2 (51x26 is min(3, 2)), then 0.48, 1 and 1 (51x13 is min(3,
        // 1)); the last three must bypass.
        int[][] sizes = {
                {34, 26, 17, 13}, {51, 39, 17, 13}, {68, 52, 17, 13},
                {65, 49, 33, 25}, {51, 26, 17, 13}, {17, 13, 35, 27},
                {35, 27, 35, 27}, {51, 13, 17, 13}
        };
        for (int[] size : sizes) {
            input.method_1234(size[0], size[1], class_310.field_1703);
            output.method_1234(size[2], size[3], class_310.field_1703);
            fill(input);
            config.fsr = false;
            config.sharpeningMode = RenderScaleConfig.SharpeningMode.OFF;
            config.downscaleFilter = RenderScaleConfig.DownscaleFilter.BILINEAR;
            byte[] baseline = blit(input, output);
            // BILINEAR must fall back to the standard blit, leaving the baseline in output.
            require(!renderer.blit(input, output, config), "Bilinear should use the standard blit");

            double ratio = Math.min(
                    (double) input.field_1482 / output.field_1482,
                    (double) input.field_1481 / output.field_1481
            );
            byte[] automatic = null;
            byte[] rotated = null;
            for (RenderScaleConfig.DownscaleFilter filter : new RenderScaleConfig.DownscaleFilter[]{
                    RenderScaleConfig.DownscaleFilter.RGSS,
                    RenderScaleConfig.DownscaleFilter.SGSS,
                    RenderScaleConfig.DownscaleFilter.AUTO
            }) {
                config.downscaleFilter = filter;
                // > binds tighter than ==, so this compares the returned flag with ratio > 1.0:
                // true for 2, 3, 4 and 1.96, false for 0.48 and 1.
                require(renderer.blit(input, output, config) == ratio > 1.0,
                        "Grid filter used outside downsampling: " + filter);
                if (ratio <= 1.0) {
                    // A bypassed call must not write output, which still holds the baseline blit.
                    require(Arrays.equals(baseline, pixels(output)),
                            "Bypassed grid filter changed the destination");
                    continue;
                }

                byte[] resolved = pixels(output);
                verifyImage(resolved, output.field_1482, output.field_1481);
                require(distance(baseline, resolved) > 0,
                        "Grid filter is identical to bilinear: " + filter);
                if (filter == RenderScaleConfig.DownscaleFilter.RGSS) {
                    rotated = resolved;
                }
                if (filter == RenderScaleConfig.DownscaleFilter.SGSS) {
                    require(distance(rotated, resolved) > 0,
                            "Sparse Grid is identical to Rotated Grid at ratio " + ratio);
                }
                // Picks the filter AUTO should match: SGSS at ratio 3 or 4, RGSS at 2 or 1.96. Its
                // resolve is saved before AUTO runs.
                if (filter == (ratio >= 3.0 ? RenderScaleConfig.DownscaleFilter.SGSS
                        : RenderScaleConfig.DownscaleFilter.RGSS)) {
                    automatic = resolved;
                }
                if (filter == RenderScaleConfig.DownscaleFilter.AUTO) {
                    require(Arrays.equals(automatic, resolved),
                            "Auto chose the wrong grid for ratio " + ratio);
                    // Turning FSR on must not change the downsampled result; fsr is set back to
                    // false before the sharpening loop.
                    config.fsr = true;
                    require(renderer.blit(input, output, config), "FSR toggle bypassed grid downsampling");
                    require(Arrays.equals(resolved, pixels(output)),
                            "FSR altered grid downsampling");
                    config.fsr = false;
                }

                for (RenderScaleConfig.SharpeningMode mode : new RenderScaleConfig.SharpeningMode[]{
                        RenderScaleConfig.SharpeningMode.RCAS,
                        RenderScaleConfig.SharpeningMode.RCAS_DENOISE
                }) {
                    config.sharpeningMode = mode;
                    // Unlike the non-grid path, 0% still returns true because the grid resolve
                    // runs, and its output must equal the plain resolve.
                    config.sharpeningStrength = 0;
                    require(renderer.blit(input, output, config), "0% sharpening bypassed grid downsampling");
                    require(Arrays.equals(resolved, pixels(output)),
                            "0% sharpening changed the grid resolve");
                    config.sharpeningStrength = 100;
                    require(renderer.blit(input, output, config), "Grid sharpening failed");
                    byte[] strong = pixels(output);
                    verifyImage(strong, output.field_1482, output.field_1481);
                    require(distance(resolved, strong) > 0, "Grid sharpening did not change the image");
                    config.sharpeningStrength = 35;
                    require(renderer.blit(input, output, config), "35% grid sharpening failed");
                    // 35% must land strictly closer to the unsharpened resolve than 100% does.
                    require(distance(resolved, pixels(output)) < distance(resolved, strong),
                            "Grid sharpening strength has no effect");
                }
                config.sharpeningMode = RenderScaleConfig.SharpeningMode.OFF;
            }
            // Checked once per size, after every filter and sharpening mode has run.
            require(GL33C.glGetError() == GL33C.GL_NO_ERROR, "OpenGL error during grid downsampling");
        }
        Constants.LOG.info("Grid filtering PASSED: RGSS/SGSS overrides, Auto at 2x/3x/4x "
                + "and odd/asymmetric ratios, native/upscale bypass, FSR toggle and sharpening");
    }

    /**
     * For scales 0.5, 2 and 3, setShouldScale(true) must install a target of (int)(native *
     * factor) as the client's method_1522 target. setShouldScale(false) must then bring back the
     * native target and window size, copy the scaled image across and report the mode. The changed
     * config fields are saved first and restored in finally, and onResolutionChanged then rebuilds
     * the target for the restored scale.
     */
    private static void verifyPresentation() {
        class_310 client = class_310.method_1551();
        RenderScale scale = RenderScale.getInstance();
        RenderScaleConfig config = RenderScale.getConfig();
        class_276 nativeTarget = client.method_1522();
        int nativeWidth = client.method_22683().method_4489();
        int nativeHeight = client.method_22683().method_4506();
        float oldScale = config.scale;
        boolean oldFsr = config.fsr;
        int oldTarget = config.targetFrameRate;
        RenderScaleConfig.DownscaleFilter oldFilter = config.downscaleFilter;
        try {
            config.fsr = true;
            config.targetFrameRate = 0;
            config.downscaleFilter = RenderScaleConfig.DownscaleFilter.AUTO;
            for (float factor : new float[]{0.5f, 2.0f, 3.0f}) {
                config.scale = factor;
                // onResolutionChanged runs before setShouldScale(true) so the new factor reaches
                // renderTarget. For example, a native width of 854 at 0.5 expects 427.
                scale.onResolutionChanged();
                scale.setShouldScale(true);
                require(client.method_1522() == scale.renderTarget, "World target was not installed");
                require(scale.renderTarget.field_1482 == (int) (nativeWidth * factor)
                        && scale.renderTarget.field_1481 == (int) (nativeHeight * factor),
                        "World target was not scaled");

                // Clears with 0.2/0.4/0.6 while the scaled target is installed; as bytes these are
                // 51, 102 and 153, matched below as (i + 1) * 51 within 2. Alpha is not checked.
                RenderSystem.clearColor(0.2f, 0.4f, 0.6f, 0.0f);
                RenderSystem.clear(GL33C.GL_COLOR_BUFFER_BIT, class_310.field_1703);
                scale.setShouldScale(false);
                require(!scale.legacyFsr.isFailed(), "World FSR/grid presentation failed");
                require(client.method_1522() == nativeTarget, "Native target was not restored for the HUD");
                require(client.method_22683().method_4489() == nativeWidth
                        && client.method_22683().method_4506() == nativeHeight,
                        "HUD dimensions were not restored");
                // The expected name follows the factor: 0.5 upscales with FSR1, 2.0 uses RGSS and
                // 3.0 uses SGSS, matching the AUTO threshold of 3 used in verifyGridFiltering.
                String mode = factor < 1.0f ? "FSR1" : factor < 3.0f ? "RGSS" : "SGSS";
                require(scale.getScalingMode().contains(mode), "Debug overlay does not report " + mode);
                // The read binding is saved so probing the native target's center pixel does not
                // change it for the game.
                int previous = GL33C.glGetInteger(GL33C.GL_READ_FRAMEBUFFER_BINDING);
                try (PixelStore ignored = new PixelStore(true); MemoryStack stack = MemoryStack.stackPush()) {
                    ByteBuffer pixel = stack.malloc(4);
                    GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, nativeTarget.field_1476);
                    GL33C.glReadPixels(nativeWidth / 2, nativeHeight / 2, 1, 1,
                            GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE, pixel);
                    for (int i = 0; i < 3; i++) {
                        require(Math.abs(Byte.toUnsignedInt(pixel.get(i)) - (i + 1) * 51) <= 2,
                                "Scaled world was not copied to the native HUD target");
                    }
                } finally {
                    GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, previous);
                }
            }
        } finally {
            scale.setShouldScale(false);
            config.scale = oldScale;
            config.fsr = oldFsr;
            config.targetFrameRate = oldTarget;
            config.downscaleFilter = oldFilter;
            scale.onResolutionChanged();
            nativeTarget.method_1235(true);
        }
    }

    /**
     * Runs seven cases on the non-grid path. A 2x2 checker (0, 255 / 255, 0) is written into the
     * scaled target's texture and one native pixel is read back. At 2.0, native pixel (0,0) covers
     * all four texels and must be about 128. At 0.5, native pixel (1,1) samples texel coordinate
     * (0.75, 0.75): bilinear gives 255 * 2 * 0.25 * 0.75 = 95.6, about 96, while nearest gives
     * texel (0,0), which is 0.
     */
    private static void verifyStandardFiltering() {
        class_310 client = class_310.method_1551();
        RenderScale scale = RenderScale.getInstance();
        RenderScaleConfig config = RenderScale.getConfig();
        class_276 nativeTarget = client.method_1522();
        float oldScale = config.scale;
        boolean oldFsr = config.fsr;
        boolean oldBilinear = config.forceBilinear;
        int oldTarget = config.targetFrameRate;
        RenderScaleConfig.SharpeningMode oldSharpening = config.sharpeningMode;
        RenderScaleConfig.DownscaleFilter oldFilter = config.downscaleFilter;
        try {
            config.targetFrameRate = 0;
            config.sharpeningMode = RenderScaleConfig.SharpeningMode.OFF;
            // Cases 0 and 5 run at 2.0 and case 1 at 2.0 with FSR; cases 2 and 4 run at 0.5 with
            // AUTO (nearest), case 3 at 0.5 with forceBilinear, and case 6 at 0.5 with the
            // BILINEAR filter. Cases 4 and 5 repeat cases 2 and 0 after a scale change.
            for (int test = 0; test < 7; test++) {
                config.scale = test >= 2 && test != 5 ? 0.5f : 2.0f;
                config.fsr = test == 1;
                config.forceBilinear = test == 3;
                // Scales above 1 always get BILINEAR, so even case 1 with FSR must produce the
                // four-sample average of 128.
                config.downscaleFilter = config.scale > 1.0f || test == 6
                        ? RenderScaleConfig.DownscaleFilter.BILINEAR
                        : RenderScaleConfig.DownscaleFilter.AUTO;
                scale.onResolutionChanged();
                scale.setShouldScale(true);
                require(scale.renderTarget.field_1482 == (int) (nativeTarget.field_1482 * config.scale)
                                && scale.renderTarget.field_1481 == (int) (nativeTarget.field_1481 * config.scale),
                        "World target dimensions do not match the requested scale");

                int binding = GL33C.glGetInteger(GL33C.GL_TEXTURE_BINDING_2D);
                try (PixelStore ignored = new PixelStore(false); MemoryStack stack = MemoryStack.stackPush()) {
                    // Four opaque RGBA texels. Only this 2x2 corner is written, and it holds every
                    // texel the pixels read below depend on.
                    ByteBuffer checker = stack.malloc(16);
                    for (int value : new int[]{0, 255, 255, 0}) {
                        checker.put((byte) value).put((byte) value).put((byte) value).put((byte) 255);
                    }
                    checker.flip();
                    GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, scale.renderTarget.method_30277());
                    GL33C.glTexSubImage2D(GL33C.GL_TEXTURE_2D, 0, 0, 0, 2, 2,
                            GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE, checker);
                } finally {
                    GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, binding);
                }
                // Blend and scissor are turned off so the presented pixel reflects the filtered
                // value alone.
                RenderSystem.disableBlend();
                RenderSystem.disableScissor();
                scale.setShouldScale(false);
                require(client.method_1522() == nativeTarget, "Filtering changed the HUD target");

                // Reads (0,0) at 2.0 and (1,1) at 0.5, the pixels worked through above.
                int coordinate = config.scale > 1.0f ? 0 : 1;
                int expected = config.scale > 1.0f ? 128
                        : (config.forceBilinear || test == 6 ? 96 : 0);
                int read = GL33C.glGetInteger(GL33C.GL_READ_FRAMEBUFFER_BINDING);
                try (PixelStore ignored = new PixelStore(true); MemoryStack stack = MemoryStack.stackPush()) {
                    ByteBuffer pixel = stack.malloc(4);
                    GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, nativeTarget.field_1476);
                    GL33C.glReadPixels(coordinate, coordinate, 1, 1, GL33C.GL_RGBA,
                            GL33C.GL_UNSIGNED_BYTE, pixel);
                    for (int channel = 0; channel < 3; channel++) {
                        int actual = Byte.toUnsignedInt(pixel.get(channel));
                        require(Math.abs(actual - expected) <= 2,
                                "Standard filtering test " + test + " at " + config.scale
                                        + "x: expected=" + expected + " actual=" + actual);
                    }
                } finally {
                    GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, read);
                }
                require(GL33C.glGetError() == GL33C.GL_NO_ERROR,
                        "OpenGL error during standard filtering test");
            }
            Constants.LOG.info("Standard filtering PASSED: 200% averages all four samples, "
                    + "FSR downsampling fallback, 50% nearest/linear toggle, resize");
        } finally {
            scale.setShouldScale(false);
            config.scale = oldScale;
            config.fsr = oldFsr;
            config.forceBilinear = oldBilinear;
            config.targetFrameRate = oldTarget;
            config.sharpeningMode = oldSharpening;
            config.downscaleFilter = oldFilter;
            scale.onResolutionChanged();
            nativeTarget.method_1235(true);
        }
    }

    /**
     * Uploads an RGBA pattern. Red cycles from 48 to 192 in steps of 24 by (x + 3y) % 7; green
     * rises from 32 on the bottom row to 192 on the top; blue is 64 on the left half and 192 on
     * the right; alpha is 0. With 13 rows, row 6 gets green 32 + 6 * 160 / 12 = 112.
     */
    private static void fill(class_6367 target) {
        int previous = GL33C.glGetInteger(GL33C.GL_TEXTURE_BINDING_2D);
        try (PixelStore ignored = new PixelStore(false); MemoryStack stack = MemoryStack.stackPush()) {
            // The buffer holds exactly field_1482 * field_1481 * 4 bytes, and PixelStore(false)
            // zeroes unpack row length and skips so the upload reads it tightly.
            ByteBuffer data = stack.malloc(target.field_1482 * target.field_1481 * 4);
            for (int y = 0; y < target.field_1481; y++) {
                for (int x = 0; x < target.field_1482; x++) {
                    data.put((byte) (48 + (x + y * 3) % 7 * 24));
                    data.put((byte) (32 + y * 160 / (target.field_1481 - 1)));
                    data.put((byte) (x < target.field_1482 / 2 ? 64 : 192));
                    data.put((byte) 0);
                }
            }
            // flip sets the limit to the bytes written and the position to 0, so the upload reads
            // from the start.
            data.flip();
            GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, target.method_30277());
            GL33C.glTexSubImage2D(GL33C.GL_TEXTURE_2D, 0, 0, 0, target.field_1482,
                    target.field_1481, GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE, data);
        } finally {
            // The previous 2D texture binding is restored even if the upload throws.
            GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, previous);
        }
    }

    /** Copies input to output with a linear framebuffer blit and reads the result back. */
    private static byte[] blit(class_6367 input, class_6367 output) {
        // Both bindings are saved so the caller's framebuffers are bound again before pixels reads
        // output.
        int read = GL33C.glGetInteger(GL33C.GL_READ_FRAMEBUFFER_BINDING);
        int draw = GL33C.glGetInteger(GL33C.GL_DRAW_FRAMEBUFFER_BINDING);
        GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, input.field_1476);
        GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, output.field_1476);
        // This GL_LINEAR result is the reference every renderer output is measured against.
        GL33C.glBlitFramebuffer(
                0, 0, input.field_1482, input.field_1481,
                0, 0, output.field_1482, output.field_1481,
                GL33C.GL_COLOR_BUFFER_BIT, GL33C.GL_LINEAR
        );
        GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, read);
        GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, draw);
        return pixels(output);
    }

    /**
     * Reads the whole target as tight RGBA bytes, bottom row first, so pixel (x, y) channel c sits
     * at (y * field_1482 + x) * 4 + c. PixelStore(true) resets pack state so this layout holds
     * whatever the game had set.
     */
    private static byte[] pixels(class_6367 target) {
        int previous = GL33C.glGetInteger(GL33C.GL_READ_FRAMEBUFFER_BINDING);
        try (PixelStore ignored = new PixelStore(true); MemoryStack stack = MemoryStack.stackPush()) {
            ByteBuffer data = stack.malloc(target.field_1482 * target.field_1481 * 4);
            GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, target.field_1476);
            GL33C.glReadPixels(0, 0, target.field_1482, target.field_1481,
                    GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE, data);
            // remaining() is the full malloc size here, so result holds every pixel.
            byte[] result = new byte[data.remaining()];
            data.get(result);
            return result;
        } finally {
            GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, previous);
        }
    }

    /**
     * Checks orientation and coverage against fill's pattern. Bottom-row green (32) must stay
     * below 60 and top-row green (192) above 160, which a vertical flip or an unrendered edge
     * would break. Blue at the first and last pixels of the bottom row must be within 4 of 64 and
     * 192.
     */
    private static void verifyImage(byte[] pixels, int width, int height) {
        int bottomGreen = Byte.toUnsignedInt(pixels[1]);
        int topGreen = Byte.toUnsignedInt(pixels[(height - 1) * width * 4 + 1]);
        require(bottomGreen < 60 && topGreen > 160,
                () -> "Image flipped or output edges were not rendered: green="
                        + bottomGreen + "/" + topGreen + ", GL error=" + GL33C.glGetError());
        require(Math.abs(Byte.toUnsignedInt(pixels[2]) - 64) < 5, "Left edge is incorrect");
        require(Math.abs(Byte.toUnsignedInt(pixels[(width - 1) * 4 + 2]) - 192) < 5,
                "Right edge is incorrect");
        // The input has zero alpha; every output pixel must still be fully opaque.
        for (int i = 3; i < pixels.length; i += 4) {
            require(Byte.toUnsignedInt(pixels[i]) == 255, "Output must be opaque");
        }
    }

    /**
     * Sums absolute byte differences over red, green and blue, skipping alpha at every fourth
     * index. For example, a pixel differing by 10 in red and 3 in blue adds 13. Only a.length is
     * read, so both arrays must have the same length; every caller compares readbacks of the same
     * output.
     */
    private static long distance(byte[] a, byte[] b) {
        long result = 0;
        for (int i = 0; i < a.length; i++) {
            if (i % 4 != 3) {
                result += Math.abs(Byte.toUnsignedInt(a[i]) - Byte.toUnsignedInt(b[i]));
            }
        }
        return result;
    }

    /** Resets row length and skips to 0 and alignment to 1, restoring the old values on close. */
    private static final class PixelStore implements AutoCloseable {
        /**
         * Lists the four pack or unpack parameter names with alignment last at index 3; values
         * keeps the old settings at the same indices for close.
         */
        private final int[] parameters;
        private final int[] values = new int[4];

        PixelStore(boolean pack) {
            parameters = pack
                    ? new int[]{GL33C.GL_PACK_ROW_LENGTH, GL33C.GL_PACK_SKIP_PIXELS,
                    GL33C.GL_PACK_SKIP_ROWS, GL33C.GL_PACK_ALIGNMENT}
                    : new int[]{GL33C.GL_UNPACK_ROW_LENGTH, GL33C.GL_UNPACK_SKIP_PIXELS,
                    GL33C.GL_UNPACK_SKIP_ROWS, GL33C.GL_UNPACK_ALIGNMENT};
            for (int i = 0; i < parameters.length; i++) {
                values[i] = GL33C.glGetInteger(parameters[i]);
                GL33C.glPixelStorei(parameters[i], i == 3 ? 1 : 0);
            }
        }

        @Override
        public void close() {
            for (int i = 0; i < parameters.length; i++) {
                GL33C.glPixelStorei(parameters[i], values[i]);
            }
        }
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }

    // The message is built only on failure, so its GL error query clears no error a later check needs.
    private static void require(boolean condition, Supplier<String> message) {
        if (!condition) throw new AssertionError(message.get());
    }
}
