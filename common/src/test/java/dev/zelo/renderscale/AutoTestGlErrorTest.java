package dev.zelo.renderscale;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL33C;

class AutoTestGlErrorTest {
    @Test
    void anOpenGlErrorLeftBeforeTheImageChecksFailsTheSelfTest() throws Exception {
        System.setProperty("renderscale.autotest", "true");
        System.setProperty("stubs.frames", "100");
        TestClient.start();
        // An invalid enum stays pending, as it would after a renderer blit that raised it.
        GL33C.glEnable(0);
        assertEquals(1, TestClient.run(), "the pending error is reported, not cleared by a message");
    }
}
