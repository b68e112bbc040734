package dev.zelo.renderscale;

import dev.zelo.renderscale.config.RenderScaleConfig;

import me.shedaniel.autoconfig.ConfigHolder;

/**
 * What RenderScale does in every build without naming a Minecraft member: the registered
 * config, the scale in force and its dynamic steps, and the name of the presentation path.
 */
public abstract class AbstractRenderScale {
    // Dynamic scale moves by one step a frame and never below the floor (or the config's scale).
    private static final float DYNAMIC_FLOOR = 0.25F, DYNAMIC_STEP = 0.05F;
    private static ConfigHolder<RenderScaleConfig> config;
    private float dynamicScale = -1F;
    private long lastFrame;

    protected AbstractRenderScale(ConfigHolder<RenderScaleConfig> holder) {
        config = holder;
    }

    public static RenderScaleConfig getConfig() {
        return config.getConfig();
    }

    /**
     * The dynamic scale while a target frame rate is set, else the config's.
     */
    protected float scale() {
        return getConfig().targetFrameRate > 0 && dynamicScale > 0 ? dynamicScale : getConfig().getScale();
    }

    /**
     * A native size at the scale in force, at least one pixel; the cast truncates.
     */
    protected int scaled(int size) {
        return Math.max(1, (int) (size * scale()));
    }

    public abstract void onResolutionChanged();

    /**
     * With a target frame rate, steps the scale down while the last frame came slower than that
     * rate and back up toward the config's scale while faster.
     */
    public void updateDynamicScale() {
        RenderScaleConfig config = getConfig();
        long now = System.nanoTime(), frameTime = now - lastFrame;
        lastFrame = now;
        float scale = -1F;
        if (config.targetFrameRate > 0) {
            float max = config.getScale(), min = Math.min(DYNAMIC_FLOOR, max);
            if (dynamicScale <= 0) scale = max;
            else scale = dynamicScale + (frameTime > 1_000_000_000L / config.targetFrameRate ? -DYNAMIC_STEP : DYNAMIC_STEP);
            scale = Math.max(min, Math.min(max, scale));
        }
        if (scale != dynamicScale) {
            dynamicScale = scale;
            onResolutionChanged();
        }
    }

    /**
     * How a world of width x height reaches a target of targetWidth x targetHeight: FSR1, the
     * resolved grid, or the standard filter, by the renderer's own rules.
     */
    protected static String scalingMode(boolean failed, int width, int height, int targetWidth, int targetHeight) {
        RenderScaleConfig config = getConfig();
        String standard = config.getFilter() ? "Linear" : "Nearest";
        if (failed) return standard;
        if (config.fsr && width <= targetWidth && height <= targetHeight) return "FSR1";
        RenderScaleConfig.DownscaleFilter filter = config.getDownscaleFilter().resolve(Math.min((double) width / targetWidth, (double) height / targetHeight));
        boolean downsample = width > targetWidth && height > targetHeight;
        return downsample && filter != RenderScaleConfig.DownscaleFilter.BILINEAR ? filter.name() : standard;
    }
}
