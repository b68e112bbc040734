package com.mojang.blaze3d.pipeline;

/**
 * Stand-in for Minecraft's texture render target under SRG names.
 */
public class TextureTarget extends RenderTarget {
    public TextureTarget(int width, int height, boolean useDepth, boolean onOsx) {
        super(useDepth);
        m_83941_(width, height, onOsx);
    }
}
