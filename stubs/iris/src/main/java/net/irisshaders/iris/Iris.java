package net.irisshaders.iris;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stubs.host.Mods;

/**
 * Stand-in for the Iris shaders mod: its settings come from config/iris.properties in the game folder (enableShaders,
 * shaderPack), re-read on each shader reload.
 */
public final class Iris {
    private static final Logger LOG = LoggerFactory.getLogger("Iris");
    private static Properties settings;

    private Iris() {
    }

    public static void reload() throws IOException {
        // Only the cached settings are dropped and logged, and no shader pack is loaded, unlike
        // Iris's reload.
        settings = null;
        LOG.info("Reloaded shaders; shader pack in use: {}", settings().getProperty("shaderPack", ""));
    }

    public static Properties settings() throws IOException {
        if (settings == null) {
            Properties properties = new Properties();
            Path file = Mods.gameDir().resolve("config").resolve("iris.properties");
            if (Files.exists(file)) try (Reader reader = Files.newBufferedReader(file)) {
                properties.load(reader);
            }
            settings = properties;
        }
        return settings;
    }
}
