package com.mojang.blaze3d.platform;

/**
 * Stand-in for Minecraft's window under SRG names: the framebuffer size it reports, which the mod sets while
 * the world renders at scale, as its access transformer allows.
 */
public class Window {
    private int width, height;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int m_85441_() {
        return this.width;
    }

    public int m_85442_() {
        return this.height;
    }

    public void m_166450_(int width) {
        this.width = width;
    }

    public void m_166452_(int height) {
        this.height = height;
    }
}
