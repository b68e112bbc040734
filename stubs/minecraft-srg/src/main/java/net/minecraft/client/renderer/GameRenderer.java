package net.minecraft.client.renderer;

import net.minecraft.client.Minecraft;

import stubs.host.Host;
import stubs.host.Weaver;

/**
 * Stand-in for Minecraft's game renderer under SRG names: render draws the world pass, then the HUD on the
 * main target at the window's size; woven mixins run at each method's HEAD and RETURN.
 */
public class GameRenderer implements AutoCloseable {
    private final Minecraft client;

    public GameRenderer(Minecraft client) {
        this.client = client;
    }

    public void m_109093_() {
        Weaver.run(this, "m_109093_", () -> {
            m_109089_();
            this.client.m_91385_().m_83947_(true);
            this.client.host.drawHud(this.client.m_91268_().m_85441_(), this.client.m_91268_().m_85442_());
        });
    }

    public void m_109089_() {
        Weaver.run(this, "m_109089_", () -> {
            this.client.m_91385_().m_83947_(true);
            this.client.host.drawWorld(this.client.m_91268_().m_85441_(), this.client.m_91268_().m_85442_());
        });
    }

    public void m_172722_() {
        Weaver.run(this, "m_172722_", () -> Host.LOG.info("Reloaded shaders"));
    }

    @Override
    public void close() {
        Weaver.run(this, "close", () -> Host.LOG.info("Closed the game renderer"));
    }
}
