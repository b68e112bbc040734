package dev.zelo.renderscale.gametest;

import dev.zelo.renderscale.Constants;

import net.minecraft.class_310;

/**
 * The in-game self test, on with -Drenderscale.autotest=true: once some frames have rendered it
 * runs LegacyFsrTest once, logs the outcome and ends the client; a failure is thrown on, which
 * ends the client with a non-zero status.
 */
public final class RenderScaleAutoTest {
    public static final boolean ENABLED = Boolean.getBoolean("renderscale.autotest");
    public static final RenderScaleAutoTest INSTANCE = new RenderScaleAutoTest();
    // Frames that have gone through the world target before the checks start.
    private static final int FRAMES = 5;
    private int frames;
    private boolean done;

    private RenderScaleAutoTest() {
    }

    public void frameRendered() {
        frames++;
    }

    public void tick(class_310 client) {
        if (!ENABLED || done || frames < FRAMES) return;
        done = true;
        Constants.LOG.info("Self test: running after {} frames", frames);
        try {
            LegacyFsrTest.verify();
        } catch (AssertionError | RuntimeException failure) {
            Constants.LOG.error("Self test FAILED", failure);
            throw failure;
        }
        Constants.LOG.info("Self test PASSED");
        client.method_1592();
    }
}
