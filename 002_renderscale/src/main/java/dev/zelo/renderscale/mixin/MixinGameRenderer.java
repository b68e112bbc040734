package dev.zelo.renderscale.mixin;

import dev.zelo.renderscale.RenderScale;
import dev.zelo.renderscale.gametest.RenderScaleAutoTest;

import net.minecraft.client.Minecraft;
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
	@Inject(method = {"m_172722_", "close"}, at = @At("HEAD"))
	private void renderScale$closeLegacyShaders(CallbackInfo callback) {
		if (RenderScale.getInstance() != null) RenderScale.getInstance().legacyFsr.close();
	}

	/**
	 * Updates the dynamic scale at the start of m_109093_, before that frame renders.
	 */
	@Inject(method = "m_109093_", at = @At("HEAD"))
	private void renderScale$updateDynamicScale(CallbackInfo callback) {
		if (RenderScale.getInstance() != null) RenderScale.getInstance().updateDynamicScale();
	}

	/**
	 * Runs only after m_109089_'s caller m_109093_ returns, so the auto test counts a finished
	 * frame; Forge has no client tick event here, so the test's tick follows.
	 */
	@Inject(method = "m_109093_", at = @At("RETURN"))
	private void renderScale$autotestFrameRendered(CallbackInfo callback) {
		RenderScaleAutoTest.INSTANCE.frameRendered();
		RenderScaleAutoTest.INSTANCE.tick(Minecraft.m_91087_());
	}

	/**
	 * Scaling is on only while m_109089_ runs; handBack turns it off again at its return.
	 */
	@Inject(method="m_109089_", at=@At("HEAD"))
	private void takeOver(CallbackInfo ci) {
		RenderScale.getInstance().setShouldScale(true);
	}

	@Inject(method="m_109089_", at=@At("RETURN"))
	private void handBack(CallbackInfo ci) {
		RenderScale.getInstance().setShouldScale(false);
	}
}
