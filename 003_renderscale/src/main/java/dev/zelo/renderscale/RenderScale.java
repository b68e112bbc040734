package dev.zelo.renderscale;

import dev.zelo.renderscale.config.RenderScaleConfig;
import dev.zelo.renderscale.render.LegacyFsrRenderer;

import me.shedaniel.autoconfig.ConfigHolder;

import net.minecraft.class_1041;
import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_6367;

import org.lwjgl.opengl.GL33C;

/**
 * Renders the world into its own target at the scale in force and presents it on the native
 * target, which the HUD then draws on.
 */
public class RenderScale extends AbstractRenderScale {
    private static RenderScale instance;
    public final LegacyFsrRenderer legacyFsr = new LegacyFsrRenderer();
    /**
     * The world's own target; null until first used.
     */
    public class_276 renderTarget;
    /**
     * Non-null only while the world pass renders at scale.
     */
    private class_276 nativeTarget;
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
        class_1041 window = class_310.method_1551().method_22683();
        int width = scaled(nativeTarget != null ? nativeWidth : window.method_4489());
        int height = scaled(nativeTarget != null ? nativeHeight : window.method_4506());
        if (renderTarget == null) renderTarget = new class_6367(width, height, true, class_310.field_1703);
        else if (renderTarget.field_1482 != width || renderTarget.field_1481 != height) renderTarget.method_1234(width, height, class_310.field_1703);
    }

    /**
     * True swaps the world target in as the main target, with the window reporting its size;
     * false swaps the native target back and presents the world on it.
     */
    public void setShouldScale(boolean shouldScale) {
        if (shouldScale == (nativeTarget != null)) return;
        class_310 client = class_310.method_1551();
        class_1041 window = client.method_22683();
        if (shouldScale) {
            if (renderTarget == null) onResolutionChanged();
            nativeTarget = client.field_1689;
            nativeWidth = window.method_4489();
            nativeHeight = window.method_4506();
            client.field_1689 = renderTarget;
            renderTarget.method_1235(true);
            window.method_35642(renderTarget.field_1482);
            window.method_35643(renderTarget.field_1481);
            return;
        }
        class_276 target = nativeTarget;
        nativeTarget = null;
        client.field_1689 = target;
        window.method_35642(nativeWidth);
        window.method_35643(nativeHeight);
        if (!legacyFsr.blit(renderTarget, target, getConfig())) {
            GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, renderTarget.field_1476);
            GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, target.field_1476);
            GL33C.glBlitFramebuffer(0, 0, renderTarget.field_1482, renderTarget.field_1481, 0, 0, target.field_1482, target.field_1481, GL33C.GL_COLOR_BUFFER_BIT, getConfig().getFilter() ? GL33C.GL_LINEAR : GL33C.GL_NEAREST);
        }
        target.method_1235(true);
    }

    /**
     * How the world is presented now: FSR1, the resolved grid, or the standard filter.
     */
    public String getScalingMode() {
        class_276 target = nativeTarget != null ? nativeTarget : class_310.method_1551().method_1522();
        if (renderTarget == null) return scalingMode(true, 0, 0, 0, 0);
        return scalingMode(legacyFsr.isFailed(), renderTarget.field_1482, renderTarget.field_1481, target.field_1482, target.field_1481);
    }
}
