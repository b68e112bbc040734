/*
 * Renders three frames at scale 2 with FSR on, then checks the world target's size, that the
 * native target and window size come back, that the world's pixels reach the native target, and
 * the mode name.
 */
package dev.zelo.renderscale;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zelo.renderscale.config.RenderScaleConfig;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL33C;

import stubs.host.Host;

class PresentationTest {
    /**
     * Reads one RGBA pixel from a framebuffer as an int whose byte order follows the buffer's.
     */
    private static int pixel(int framebuffer, int x, int y) {
        ByteBuffer pixel = BufferUtils.createByteBuffer(4);
        GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, framebuffer);
        GL33C.glReadPixels(x, y, 1, 1, GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE, pixel);
        return pixel.getInt(0);
    }

    @Test
    void framesRenderTheWorldAtScaleAndPresentItOnTheNativeTarget() throws Exception {
        Host host = TestClient.start();
        RenderScaleConfig config = RenderScale.getConfig();
        config.scale = 2F;
        config.fsr = true;
        // Resizes the world target before any frame: a 100 by 50 window gives 200 by 100.
        RenderScale.getInstance().onResolutionChanged();
        int nativeFramebuffer = TestClient.target(false)[0];
        for (int i = 0; i < 3; i++) TestClient.frame();
        int[] world = TestClient.target(true), shown = TestClient.target(false);
        assertArrayEquals(new int[]{host.width * 2, host.height * 2}, new int[]{world[1], world[2]}, "world target at scale");
        assertEquals(nativeFramebuffer, shown[0], "native target back for the HUD");
        assertArrayEquals(new int[]{host.width, host.height}, TestClient.window(), "window size back");
        // The world pass drew its sky into the world target, and the presentation carried it over.
        int sky = pixel(world[0], world[1] / 4 + 1, world[2] * 3 / 4 + 1), seen = pixel(shown[0], host.width / 4, host.height * 3 / 4);
        // With a 100-pixel-wide window, shown x 25 covers world x 50 and 51, and the +1 samples
        // inside that block.
        assertTrue((sky & 0xFF0000) != 0, "world target holds the world");
        for (int shift = 0; shift < 24; shift += 8) assertTrue(Math.abs((sky >> shift & 255) - (seen >> shift & 255)) <= 2, "the world reached the native target");
        // The world exceeds the target, so FSR1 is skipped and the downscale filter resolved for
        // ratio 2 must be RGSS.
        assertEquals("RGSS", RenderScale.getInstance().getScalingMode());
    }
}
