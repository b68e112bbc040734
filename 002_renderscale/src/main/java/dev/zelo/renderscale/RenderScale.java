package dev.zelo.renderscale;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;

import dev.zelo.renderscale.config.RenderScaleConfig;
import dev.zelo.renderscale.platform.Services;
import dev.zelo.renderscale.platform.services.IPlatformHelper;
import dev.zelo.renderscale.render.LegacyFsrRenderer;

import me.shedaniel.autoconfig.ConfigHolder;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL33C;

/**
 * Renders the world into its own target at the scale in force and presents it on the native
 * target, which the HUD then draws on.
 */
public class RenderScale extends AbstractRenderScale {
	public static final IPlatformHelper PLATFORM = Services.PLATFORM;
	private static RenderScale instance;
	public final LegacyFsrRenderer legacyFsr = new LegacyFsrRenderer();
	/**
	 * The world's own target; null until first used.
	 */
	public RenderTarget renderTarget;
	/**
	 * Non-null only while the world pass renders at scale.
	 */
	private RenderTarget nativeTarget;
	private int nativeWidth, nativeHeight;

	public RenderScale(ConfigHolder<RenderScaleConfig> holder) {
		super(holder);
		instance = this;
	}

	public static RenderScale getInstance() {
		return instance;
	}

	@Override
	public void onResolutionChanged() {
		final Window window = Minecraft.m_91087_().m_91268_();
		final int width = this.scaled(this.nativeTarget != null ? this.nativeWidth : window.m_85441_());
		final int height = this.scaled(this.nativeTarget != null ? this.nativeHeight : window.m_85442_());
		if (this.renderTarget == null) {
			this.renderTarget = new TextureTarget(width, height, true, Minecraft.f_91002_);
		} else if (this.renderTarget.f_83915_ != width || this.renderTarget.f_83916_ != height) {
			this.renderTarget.m_83941_(width, height, Minecraft.f_91002_);
		}
	}

	/**
	 * True swaps the world target in as the main target, with the window reporting its size;
	 * false swaps the native target back and presents the world on it.
	 */
	public void setShouldScale(boolean shouldScale) {
		if (shouldScale == (this.nativeTarget != null)) {
			return;
		}
		final Minecraft client = Minecraft.m_91087_();
		final Window window = client.m_91268_();
		if (shouldScale) {
			if (this.renderTarget == null) {
				this.onResolutionChanged();
			}
			this.nativeTarget = client.f_91042_;
			this.nativeWidth = window.m_85441_();
			this.nativeHeight = window.m_85442_();
			client.f_91042_ = this.renderTarget;
			this.renderTarget.m_83947_(true);
			window.m_166450_(this.renderTarget.f_83915_);
			window.m_166452_(this.renderTarget.f_83916_);
			return;
		}
		final RenderTarget target = this.nativeTarget;
		this.nativeTarget = null;
		client.f_91042_ = target;
		window.m_166450_(this.nativeWidth);
		window.m_166452_(this.nativeHeight);
		if (!this.legacyFsr.blit(this.renderTarget, target, getConfig())) {
			GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, this.renderTarget.f_83920_);
			GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, target.f_83920_);
			GL33C.glBlitFramebuffer(0, 0, this.renderTarget.f_83915_, this.renderTarget.f_83916_, 0, 0, target.f_83915_, target.f_83916_,
				GL33C.GL_COLOR_BUFFER_BIT, getConfig().getFilter() ? GL33C.GL_LINEAR : GL33C.GL_NEAREST);
		}
		target.m_83947_(true);
	}

	/**
	 * How the world is presented now: FSR1, the resolved grid, or the standard filter.
	 */
	public String getScalingMode() {
		final RenderTarget target = this.nativeTarget != null ? this.nativeTarget : Minecraft.m_91087_().m_91385_();
		if (this.renderTarget == null) {
			return scalingMode(true, 0, 0, 0, 0);
		}
		return scalingMode(this.legacyFsr.isFailed(), this.renderTarget.f_83915_, this.renderTarget.f_83916_, target.f_83915_, target.f_83916_);
	}
}
