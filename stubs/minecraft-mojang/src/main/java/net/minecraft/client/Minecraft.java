package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.server.packs.resources.ResourceManager;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

import stubs.host.Host;

/**
 * Stand-in for Minecraft's client under Mojang names, thin over {@link Host}: main render target, window,
 * resources, game and level renderers, and the frame loop (render, client tick listeners, the main target shown).
 */
public class Minecraft {
    public static final boolean ON_OSX = false;
    private static Minecraft instance;
    public final Host host;
    private final Window window;
    private final ResourceManager resourceManager = new ResourceManager();
    /**
     * The main render target; not final, as the mod's access widener makes it.
     */
    public RenderTarget mainRenderTarget;
    public final LevelRenderer levelRenderer;
    public final GameRenderer gameRenderer;

    public Minecraft(Host host) {
        instance = this;
        this.host = host;
        this.window = new Window(host.width, host.height);
        this.mainRenderTarget = new TextureTarget(host.width, host.height, true, ON_OSX);
        this.levelRenderer = new LevelRenderer(host.width, host.height);
        this.gameRenderer = new GameRenderer(this);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public RenderTarget getMainRenderTarget() {
        return this.mainRenderTarget;
    }

    public Window getWindow() {
        return this.window;
    }

    public ResourceManager getResourceManager() {
        return this.resourceManager;
    }

    public void stop() {
        this.host.stop();
    }

    public int run() {
        return this.host.run(() -> {
            this.gameRenderer.render();
            for (ClientTickEvents.EndTick listener : ClientTickEvents.END_CLIENT_TICK.listeners()) listener.onEndTick(this);
            this.host.present(this.mainRenderTarget.frameBufferId);
        }, this.gameRenderer::reloadShaders, this.gameRenderer::close);
    }
}
