package com.mojang.blaze3d.systems;

import org.lwjgl.opengl.GL33C;

/**
 * Stand-in for Minecraft's RenderSystem (same names in every world): the calls the mod makes, straight on GL.
 */
public final class RenderSystem {
    private static Thread renderThread;

    private RenderSystem() {
    }

    public static void initRenderThread() {
        renderThread = Thread.currentThread();
    }

    public static void assertOnRenderThread() {
        if (Thread.currentThread() != renderThread) throw new IllegalStateException("Rendersystem called from wrong thread");
    }

    public static void disableBlend() {
        assertOnRenderThread();
        GL33C.glDisable(GL33C.GL_BLEND);
    }

    public static void disableScissor() {
        assertOnRenderThread();
        GL33C.glDisable(GL33C.GL_SCISSOR_TEST);
    }

    public static void colorMask(boolean red, boolean green, boolean blue, boolean alpha) {
        assertOnRenderThread();
        GL33C.glColorMask(red, green, blue, alpha);
    }

    public static void clearColor(float red, float green, float blue, float alpha) {
        assertOnRenderThread();
        GL33C.glClearColor(red, green, blue, alpha);
    }

    public static void clear(int mask, boolean onOsx) {
        assertOnRenderThread();
        GL33C.glClear(mask);
    }
}
