package dev.zelo.renderscale.config;

import dev.zelo.renderscale.RenderScale;
import dev.zelo.renderscale.compat.iris.IrisCompatibility;

import me.shedaniel.autoconfig.AutoConfig;
import me.shedaniel.autoconfig.ConfigData;
import me.shedaniel.autoconfig.ConfigHolder;
import me.shedaniel.autoconfig.annotation.Config;
import me.shedaniel.autoconfig.annotation.ConfigEntry;
import me.shedaniel.autoconfig.serializer.JanksonConfigSerializer;

import net.irisshaders.iris.api.v0.IrisApi;

@Config(name = "renderscale")
public class RenderScaleConfig implements ConfigData {

    public float scale = 1f;
    public boolean forceBilinear = false;
    public boolean fsr = false;
    public DownscaleFilter downscaleFilter = DownscaleFilter.AUTO;
    public SharpeningMode sharpeningMode = SharpeningMode.OFF;

    /**
     * Percent: 0 leaves the image as presented, 100 is full RCAS.
     */
    public int sharpeningStrength = 50;

    /**
     * Frames per second that dynamic scale aims for; 0 turns it off and scale holds.
     */
    public int targetFrameRate = 0;

    @ConfigEntry.Category("iris")
    @ConfigEntry.Gui.Tooltip
    public float irisScale = -1f;

    public static ConfigHolder<RenderScaleConfig> init() {

        var config =
            AutoConfig.register(RenderScaleConfig.class, JanksonConfigSerializer::new);

        // Every save reapplies the resolution first, then reloads shaders so they pick up the new
        // scale.
        config.registerSaveListener((manager, data) -> {
            RenderScale.getInstance().onResolutionChanged();
            IrisCompatibility.reloadShaders();
            return null;
        });

        return config;
    }

    public float getScale() {
        if (RenderScale.PLATFORM.isModLoaded("iris")) {
            // A positive irisScale overrides scale only while a shader pack is in use; the default
            // -1 keeps scale.
            if (IrisApi.getInstance().isShaderPackInUse() && this.irisScale > 0) {
                return this.irisScale;
            }
            return this.scale;
        }

        return this.scale;
    }

    public boolean getFilter() {
        // Linear filtering turns on when forced, whenever the effective scale exceeds 1, for
        // example 1.5, or with the BILINEAR downscale filter; otherwise, e.g. 0.5 with AUTO, it is
        // nearest.
        return this.forceBilinear || this.getScale() > 1
            || this.getDownscaleFilter() == DownscaleFilter.BILINEAR;
    }

    public DownscaleFilter getDownscaleFilter() {
        return this.downscaleFilter;
    }

    public SharpeningMode getSharpeningMode() {
        return this.sharpeningMode;
    }

    public float getSharpeningBlend() {
        return this.sharpeningStrength / 100f;
    }

    public enum DownscaleFilter {
        BILINEAR, RGSS, SGSS, AUTO;

        /**
         * AUTO takes the sparse grid from a 3x downscale up, where its wider footprint pays; the
         * rotated grid below that. The others stand for themselves.
         */
        public DownscaleFilter resolve(double ratio) {
            if (this != AUTO) return this;
            return ratio >= 3 ? SGSS : RGSS;
        }
    }

    public enum SharpeningMode {
        OFF, RCAS, RCAS_DENOISE
    }
}
