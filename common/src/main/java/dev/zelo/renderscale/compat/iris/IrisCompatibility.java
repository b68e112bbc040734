package dev.zelo.renderscale.compat.iris;

import dev.zelo.renderscale.Constants;
import dev.zelo.renderscale.platform.Services;

import java.io.IOException;

import net.irisshaders.iris.Iris;

public final class IrisCompatibility {

    private IrisCompatibility() {
    }

    /**
     * Reloads Iris's shaders so they pick up the new scale. Without Iris, no Iris class is touched.
     */
    public static void reloadShaders() {
        if (!Services.PLATFORM.isModLoaded("iris")) return;
        try {
            Iris.reload();
        } catch (IOException exception) {
            Constants.LOG.error("Could not reload Iris shaders", exception);
        }
    }
}
