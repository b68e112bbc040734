package com.mojang.blaze3d.platform;

/**
 * Stand-in for Minecraft's window under Mojang names: the framebuffer size it reports, which the mod sets while
 * the world renders at scale, as its access widener allows.
 */
public class Window {
    private int width, height;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
