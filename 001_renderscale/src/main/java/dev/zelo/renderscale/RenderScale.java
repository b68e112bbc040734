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
        Window window = Minecraft.getInstance().getWindow();
        int width = scaled(nativeTarget != null ? nativeWidth : window.getWidth());
        int height = scaled(nativeTarget != null ? nativeHeight : window.getHeight());
        if (renderTarget == null) renderTarget = new TextureTarget(width, height, true, Minecraft.ON_OSX);
        else if (renderTarget.width != width || renderTarget.height != height) renderTarget.resize(width, height, Minecraft.ON_OSX);
    }

    /**
     * True swaps the world target in as the main target, with the window reporting its size;
     * false swaps the native target back and presents the world on it.
     */
    public void setShouldScale(boolean shouldScale) {
        if (shouldScale == (nativeTarget != null)) return;
        Minecraft client = Minecraft.getInstance();
        Window window = client.getWindow();
        if (shouldScale) {
            if (renderTarget == null) onResolutionChanged();
            nativeTarget = client.mainRenderTarget;
            nativeWidth = window.getWidth();
            nativeHeight = window.getHeight();
            client.mainRenderTarget = renderTarget;
            renderTarget.bindWrite(true);
            window.setWidth(renderTarget.width);
            window.setHeight(renderTarget.height);
            return;
        }
        RenderTarget target = nativeTarget;
        nativeTarget = null;
        client.mainRenderTarget = target;
        window.setWidth(nativeWidth);
        window.setHeight(nativeHeight);
        if (!legacyFsr.blit(renderTarget, target, getConfig())) {
            GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, renderTarget.frameBufferId);
            GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, target.frameBufferId);
            GL33C.glBlitFramebuffer(0, 0, renderTarget.width, renderTarget.height, 0, 0, target.width, target.height, GL33C.GL_COLOR_BUFFER_BIT, getConfig().getFilter() ? GL33C.GL_LINEAR : GL33C.GL_NEAREST);
        }
        target.bindWrite(true);
    }

    /**
     * How the world is presented now: FSR1, the resolved grid, or the standard filter.
     */
    public String getScalingMode() {
        RenderTarget target = nativeTarget != null ? nativeTarget : Minecraft.getInstance().getMainRenderTarget();
        if (renderTarget == null) return scalingMode(true, 0, 0, 0, 0);
        return scalingMode(legacyFsr.isFailed(), renderTarget.width, renderTarget.height, target.width, target.height);
    }
}
