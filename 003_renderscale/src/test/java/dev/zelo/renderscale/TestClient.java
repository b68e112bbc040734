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

    static Host start() throws IOException {
        if (class_310.method_1551() != null) return class_310.method_1551().host;
        System.setProperty("stubs.gameDir", Files.createTempDirectory("renderscale").toString());
        class_310 client = new class_310(new Host());
        Mods.loadFabric();
        return client.host;
    }

    static int run() {
        return class_310.method_1551().run();
    }
}
