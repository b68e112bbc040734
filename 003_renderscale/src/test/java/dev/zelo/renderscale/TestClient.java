package dev.zelo.renderscale;

import java.io.IOException;
import java.nio.file.Files;

import net.minecraft.class_310;

import stubs.host.Host;
import stubs.host.Mods;

/**
 * Starts the stand-in client with the mod once per test JVM, in a fresh game folder.
 */
final class TestClient {
    private TestClient() {
    }

    static class_310 start() throws IOException {
        if (class_310.method_1551() != null) return class_310.method_1551();
        System.setProperty("stubs.gameDir", Files.createTempDirectory("renderscale").toString());
        class_310 client = new class_310(new Host());
        Mods.loadFabric();
        return client;
    }
}
