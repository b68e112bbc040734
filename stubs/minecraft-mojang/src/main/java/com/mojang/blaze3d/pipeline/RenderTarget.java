package com.mojang.blaze3d.pipeline;

import stubs.host.Host;

/**
 * Stand-in for Minecraft's render target under Mojang names: a real framebuffer with an RGBA8 colour texture and
 * depth when asked.
 */
public abstract class RenderTarget {
    public int width, height, frameBufferId = -1;
    public final boolean useDepth;
    private int[] buffers;

    protected RenderTarget(boolean useDepth) {
        this.useDepth = useDepth;
    }

    public int getColorTextureId() {
        return this.buffers[1];
    }

    public void resize(int width, int height, boolean onOsx) {
        destroyBuffers();
        this.buffers = Host.createTarget(width, height, this.useDepth);
        this.width = width;
        this.height = height;
        this.frameBufferId = this.buffers[0];
    }

    public void destroyBuffers() {
        if (this.buffers != null) Host.deleteTarget(this.buffers);
        this.buffers = null;
        this.frameBufferId = -1;
    }

    public void bindWrite(boolean setViewport) {
        Host.bindTarget(this.frameBufferId, this.width, this.height, setViewport);
    }
}
