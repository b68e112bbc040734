package dev.zelo.renderscale.gametest;

import dev.zelo.renderscale.Constants;

/**
 * The self test's part that names no Minecraft member: on with -Drenderscale.autotest=true,
 * due once some frames have rendered, run once, and its outcome logged; a failure is thrown on,
 * which ends the client with a non-zero status.
 */
public abstract class AbstractAutoTest {
    public static final boolean ENABLED = Boolean.getBoolean("renderscale.autotest");
    // Frames that have gone through the world target before the checks start.
    private static final int FRAMES = 5;
    private int frames;
    private boolean done;

    public void frameRendered() {
        frames++;
    }

    /**
     * Runs the checks if they are due; true once they have passed, so the caller ends the client.
     */
    protected boolean run(Runnable checks) {
        if (!ENABLED || done || frames < FRAMES) return false;
        done = true;
        Constants.LOG.info("Self test: running after {} frames", frames);
        try {
            checks.run();
        } catch (AssertionError | RuntimeException failure) {
            Constants.LOG.error("Self test FAILED", failure);
            throw failure;
        }
        Constants.LOG.info("Self test PASSED");
        return true;
    }
}
