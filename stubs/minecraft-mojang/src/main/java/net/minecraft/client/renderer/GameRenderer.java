package net.minecraft.client.renderer;

import net.minecraft.client.Minecraft;

import stubs.host.Host;
import stubs.host.Weaver;

/**
 * Stand-in for Minecraft's game renderer under Mojang names: render draws the world pass, then the HUD on the
 * main target at the window's size; woven mixins run at each method's HEAD and RETURN.
 */
public class GameRenderer implements AutoCloseable {
    private final Minecraft client;

    public GameRenderer(Minecraft client) {
        this.client = client;
    }

    public void render() {
        Weaver.run(this, "render", () -> {
            renderLevel();
            this.client.getMainRenderTarget().bindWrite(true);
            this.client.host.drawHud(this.client.getWindow().getWidth(), this.client.getWindow().getHeight());
        });
    }

    public void renderLevel() {
        Weaver.run(this, "renderLevel", () -> {
            this.client.getMainRenderTarget().bindWrite(true);
            this.client.host.drawWorld(this.client.getWindow().getWidth(), this.client.getWindow().getHeight());
        });
    }

    public void reloadShaders() {
        Weaver.run(this, "reloadShaders", () -> Host.LOG.info("Reloaded shaders"));
    }

    @Override
    public void close() {
        Weaver.run(this, "close", () -> Host.LOG.info("Closed the game renderer"));
    }
}
