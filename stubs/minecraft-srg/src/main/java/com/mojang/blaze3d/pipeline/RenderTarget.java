package com.mojang.blaze3d.pipeline;

import stubs.host.Host;

/**
 * Stand-in for Minecraft's render target under SRG names: a real framebuffer with an RGBA8 colour texture and
 * depth when asked.
 */
public abstract class RenderTarget {
    public int f_83915_, f_83916_, f_83920_ = -1;
    public final boolean f_83919_;
    private int[] buffers;

    protected RenderTarget(boolean useDepth) {
        this.f_83919_ = useDepth;
    }

    public int m_83975_() {
        return this.buffers[1];
    }

    public void m_83941_(int width, int height, boolean onOsx) {
        m_83930_();
        this.buffers = Host.createTarget(width, height, this.f_83919_);
        this.f_83915_ = width;
        this.f_83916_ = height;
        this.f_83920_ = this.buffers[0];
    }

    public void m_83930_() {
        if (this.buffers != null) Host.deleteTarget(this.buffers);
        this.buffers = null;
        this.f_83920_ = -1;
    }

    public void m_83947_(boolean setViewport) {
        Host.bindTarget(this.f_83920_, this.f_83915_, this.f_83916_, setViewport);
    }
}
