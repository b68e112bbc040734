package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.server.packs.resources.ResourceManager;

import stubs.host.Host;

/**
 * Stand-in for Minecraft's client under SRG names, thin over {@link Host}: main render target, window,
 * resources, game and level renderers, and the frame loop (render, then the main target shown).
 */
public class Minecraft {
    public static final boolean f_91002_ = false;
    private static Minecraft instance;
    public final Host host;
    private final Window window;
    private final ResourceManager resourceManager = new ResourceManager();
    /**
     * The main render target; not final, as the mod's access transformer makes it.
     */
    public RenderTarget f_91042_;
    public final LevelRenderer f_91060_;
    public final GameRenderer f_91063_;

    public Minecraft(Host host) {
        instance = this;
        this.host = host;
        this.window = new Window(host.width, host.height);
        this.f_91042_ = new TextureTarget(host.width, host.height, true, f_91002_);
        this.f_91060_ = new LevelRenderer(host.width, host.height);
        this.f_91063_ = new GameRenderer(this);
    }

    public static Minecraft m_91087_() {
        return instance;
    }

    public RenderTarget m_91385_() {
        return this.f_91042_;
    }

    public Window m_91268_() {
        return this.window;
    }

    public ResourceManager m_91098_() {
        return this.resourceManager;
    }

    public void m_91395_() {
        this.host.stop();
    }

    public int run() {
        return this.host.run(() -> {
            this.f_91063_.m_109093_();
            this.host.present(this.f_91042_.f_83920_);
        }, this.f_91063_::m_172722_, this.f_91063_::close);
    }
}
