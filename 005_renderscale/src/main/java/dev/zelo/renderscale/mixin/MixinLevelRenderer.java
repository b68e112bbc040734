/*
 * Mixin into LevelRenderer that reaches its private entity render target.
 */
package dev.zelo.renderscale.mixin;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(LevelRenderer.class)
public abstract class MixinLevelRenderer {

    /**
     * Shadow field, bound to LevelRenderer's own entityTarget rather than a new field.
     */
    @Shadow private RenderTarget entityTarget;
}
