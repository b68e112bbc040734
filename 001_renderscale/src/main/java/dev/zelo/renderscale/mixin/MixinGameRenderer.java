package dev.zelo.renderscale.mixin;

import dev.zelo.renderscale.RenderScale;
import dev.zelo.renderscale.gametest.RenderScaleAutoTest;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
public abstract class MixinGameRenderer {
    /**
     * Releases the legacy renderer's GL objects at the start of either method. The instance may
     * not exist yet, so it is null-checked.
     */
    @Inject(method = {"reloadShaders", "close"}, at = @At("HEAD"))
    private void renderScale$closeLegacyShaders(CallbackInfo callback) {
        if (RenderScale.getInstance() != null) RenderScale.getInstance().legacyFsr.close();
    }

    /**
     * Updates the dynamic scale at the start of render, before that frame renders.
     */
    @Inject(method = "render", at = @At("HEAD"))
    private void renderScale$updateDynamicScale(CallbackInfo callback) {
        if (RenderScale.getInstance() != null) RenderScale.getInstance().updateDynamicScale();
    }

    /**
     * Runs only after renderLevel's caller render returns, so the auto test counts a finished
     * frame.
     */
    @Inject(method = "render", at = @At("RETURN"))
    private void renderScale$autotestFrameRendered(CallbackInfo callback) {
        RenderScaleAutoTest.INSTANCE.frameRendered();
    }

    /**
     * Scaling is on only while renderLevel runs; handBack turns it off again at its return.
     */
    @Inject(method="renderLevel", at=@At("HEAD"))
    private void takeOver(CallbackInfo ci) {
        RenderScale.getInstance().setShouldScale(true);
    }

    @Inject(method="renderLevel", at=@At("RETURN"))
    private void handBack(CallbackInfo ci) {
        RenderScale.getInstance().setShouldScale(false);
    }
}
