package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import net.minecraft.client.Minecraft;

/**
 * Stand-in for Minecraft's level renderer under SRG names, with its entity target. Its field keeps the Mojang name that
 * 005's mixin shadows: the stand-in weaver has no refmap to map it.
 */
public class LevelRenderer {
    private RenderTarget entityTarget;

    public LevelRenderer(int width, int height) {
        this.entityTarget = new TextureTarget(width, height, true, Minecraft.f_91002_);
    }
}
