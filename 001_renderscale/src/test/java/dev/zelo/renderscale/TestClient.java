package dev.zelo.renderscale;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import java.io.IOException;
import java.nio.file.Files;

import net.minecraft.client.Minecraft;

import stubs.host.Host;
import stubs.host.Mods;

/**
 * Starts the stand-in client with the mod once per test JVM, in a fresh game folder.
 */
final class TestClient {
    private TestClient() {
    }

    static Host start() throws IOException {
        if (Minecraft.getInstance() != null) return Minecraft.getInstance().host;
        System.setProperty("stubs.gameDir", Files.createTempDirectory("renderscale").toString());
        Minecraft client = new Minecraft(new Host());
        Mods.loadFabric();
        return client.host;
    }

    static int run() {
        return Minecraft.getInstance().run();
    }

    /**
     * One frame through the game renderer and its woven mixins.
     */
    static void frame() {
        Minecraft.getInstance().gameRenderer.render();
    }

    /**
     * Framebuffer, width and height of the world's own target, or of the client's main target.
     */
    static int[] target(boolean world) {
        RenderTarget target = world ? RenderScale.getInstance().renderTarget : Minecraft.getInstance().getMainRenderTarget();
        return new int[]{target.frameBufferId, target.width, target.height};
    }

    static int[] window() {
        Window window = Minecraft.getInstance().getWindow();
        return new int[]{window.getWidth(), window.getHeight()};
    }
}
