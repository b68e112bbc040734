package dev.zelo.renderscale;

import java.io.IOException;
import java.nio.file.Files;

import net.minecraft.class_1041;
import net.minecraft.class_276;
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

    /**
     * One frame through the game renderer and its woven mixins.
     */
    static void frame() {
        class_310.method_1551().field_1773.method_3192();
    }

    /**
     * Framebuffer, width and height of the world's own target, or of the client's main target.
     */
    static int[] target(boolean world) {
        class_276 target = world ? RenderScale.getInstance().renderTarget : class_310.method_1551().method_1522();
        return new int[]{target.field_1476, target.field_1482, target.field_1481};
    }

    static int[] window() {
        class_1041 window = class_310.method_1551().method_22683();
        return new int[]{window.method_4489(), window.method_4506()};
    }
}
