package net.irisshaders.iris.api.v0;

import java.io.IOException;
import java.io.UncheckedIOException;

import net.irisshaders.iris.Iris;

/**
 * Stand-in for Iris's public API: a shader pack is in use when shaders are enabled and a pack is chosen in Iris's
 * settings.
 */
public final class IrisApi {
    private static final IrisApi INSTANCE = new IrisApi();

    private IrisApi() {
    }

    public static IrisApi getInstance() {
        return INSTANCE;
    }

    public boolean isShaderPackInUse() {
        try {
            return Boolean.parseBoolean(Iris.settings().getProperty("enableShaders", "true")) && !Iris.settings().getProperty("shaderPack", "").isBlank();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
