/*
 * Drives the client through whole frames to check the world target's size under dynamic scaling
 * and the fallback when an FSR shader source is broken. Each test starts from half scale with FSR
 * on and no target frame rate, and resizes the world target before its first frame.
 */
package dev.zelo.renderscale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zelo.renderscale.config.RenderScaleConfig;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;

import net.minecraft.class_276;
import net.minecraft.class_310;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL33C;

class RenderScaleTest {
    private class_310 client;
    private RenderScaleConfig config;

    @BeforeEach
    void start() throws Exception {
        TestClient.start();
        client = class_310.method_1551();
        config = RenderScale.getConfig();
        config.scale = 0.5F;
        config.fsr = true;
        config.targetFrameRate = 0;
        // Without this, a world target left at another size by an earlier test keeps that size,
        // since the scale code resizes only when the dynamic scale changes.
        RenderScale.getInstance().onResolutionChanged();
    }

    private static int pixel(class_276 target, int x, int y) {
        ByteBuffer pixel = BufferUtils.createByteBuffer(4);
        GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, target.field_1476);
        GL33C.glReadPixels(x, y, 1, 1, GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE, pixel);
        // The packed int is only compared for equality, so its byte order does not matter.
        return pixel.getInt(0);
    }

    @Test
    void dynamicScaleStepsDownWhileSlowAndBackUpWhileFast() {
        config.scale = 1F;
        config.targetFrameRate = 1_000_000;
        // Each frame comes slower than a millionth of a second, so the scale steps down by 0.05 a
        // frame from 1.0; the 15 steps to the floor of 0.25 fit in 40 frames, giving width / 4.
        for (int i = 0; i < 40; i++) client.field_1773.method_3192();
        assertEquals(client.host.width / 4, RenderScale.getInstance().renderTarget.field_1482, "down to the floor");
        config.targetFrameRate = 1;
        client.field_1773.method_3192();
        int stepped = RenderScale.getInstance().renderTarget.field_1482;
        // At one frame a second the next frame is fast, so the scale steps up once, from 0.25 to
        // 0.3.
        assertEquals((int) (client.host.width * 0.3F), stepped, "one step up");
        for (int i = 0; i < 40; i++) client.field_1773.method_3192();
        assertEquals(client.host.width, RenderScale.getInstance().renderTarget.field_1482, "back to the config's scale");
        config.targetFrameRate = 0;
        config.scale = 0.5F;
        // With the target rate off, the dynamic scale goes back to -1, which differs from its last
        // value and so resizes the target at the config's 0.5.
        client.field_1773.method_3192();
        assertEquals(client.host.width / 2, RenderScale.getInstance().renderTarget.field_1482, "off: the config's scale holds");
    }

    @Test
    void aShaderThatFailsFallsBackUntilClosedAndTheShaderReloadCloses() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // Reads of the EASU fragment source now get a broken shader; every other resource still
        // comes from the original loader.
        Thread.currentThread().setContextClassLoader(new ClassLoader(loader) {
            @Override
            public InputStream getResourceAsStream(String name) {
                return name.endsWith("core/easu.fsh") ? new ByteArrayInputStream("#version 420\nbroken".getBytes()) : super.getResourceAsStream(name);
            }
        });
        RenderScale scale = RenderScale.getInstance();
        scale.legacyFsr.close();
        try {
            client.field_1773.method_3192();
            assertTrue(scale.legacyFsr.isFailed());
            assertEquals("Nearest", scale.getScalingMode(), "the standard blit took over");
            // At half scale, world x 10 covers native x 20 and 21, so the nearest blit copies the
            // same sky colour there.
            int sky = pixel(scale.renderTarget, 10, scale.renderTarget.field_1481 * 3 / 4);
            assertEquals(sky, pixel(client.method_1522(), 20, client.host.height * 3 / 4), "the world still reached the native target");
        } finally {
            // Restored even when an assertion fails, so later tests load the real shader source.
            Thread.currentThread().setContextClassLoader(loader);
        }
        client.field_1773.method_3192();
        assertTrue(scale.legacyFsr.isFailed(), "the failure stays until shaders reload");
        // After method_34538 the failed flag is clear, and the next frame builds the shader from
        // the real source, giving FSR1 since the world is smaller than the native target.
        client.field_1773.method_34538();
        assertFalse(scale.legacyFsr.isFailed());
        client.field_1773.method_3192();
        assertFalse(scale.legacyFsr.isFailed(), "retried and compiled");
        assertEquals("FSR1", scale.getScalingMode());
    }
}
