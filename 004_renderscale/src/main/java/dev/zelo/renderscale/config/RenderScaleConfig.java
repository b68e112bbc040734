package dev.zelo.renderscale.config;

import dev.zelo.renderscale.RenderScale;
import dev.zelo.renderscale.compat.iris.IrisCompatibility;
import dev.zelo.renderscale.platform.Services;

import me.shedaniel.autoconfig.AutoConfig;
import me.shedaniel.autoconfig.ConfigData;
import me.shedaniel.autoconfig.ConfigHolder;
import me.shedaniel.autoconfig.annotation.Config;
import me.shedaniel.autoconfig.annotation.ConfigEntry;
import me.shedaniel.autoconfig.serializer.JanksonConfigSerializer;

import net.irisshaders.iris.api.v0.IrisApi;

@Config(name = "renderscale")
public class RenderScaleConfig implements ConfigData {

    public float scale = 1F;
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

    /**
     * Values at or below zero, including the default -1, leave scale in effect even while a shader
     * pack is active.
     */
    @ConfigEntry.Category("iris")
    @ConfigEntry.Gui.Tooltip
    public float irisScale = -1F;

    public static ConfigHolder<RenderScaleConfig> init() {
        var config = AutoConfig.register(RenderScaleConfig.class, JanksonConfigSerializer::new);
        // Apply the new resolution and reload shaders whenever the config is saved
        config.registerSaveListener((manager, data) -> {
            RenderScale.getInstance().onResolutionChanged();
            IrisCompatibility.reloadShaders();
            return null;
        });
        return config;
    }

    public float getScale() {
        // Checking the loaded mod first keeps IrisApi untouched when iris is absent.
        if (Services.PLATFORM.isModLoaded("iris")) {
            if (IrisApi.getInstance().isShaderPackInUse() && irisScale > 0) {
                return irisScale;
            } else {
                return scale;
            }
        } else {
            return scale;
        }
    }

    public boolean getFilter() {
        // Linear filtering applies when forced, when the scale exceeds 1, e.g. 1.5, or when the
        // downscale filter is BILINEAR; otherwise nearest, e.g. at 1 or 0.5 with AUTO.
        return forceBilinear || getScale() > 1 || getDownscaleFilter() == DownscaleFilter.BILINEAR;
    }

    public DownscaleFilter getDownscaleFilter() {
        return downscaleFilter;
    }

    public SharpeningMode getSharpeningMode() {
        return sharpeningMode;
    }

    public float getSharpeningBlend() {
        return sharpeningStrength / 100F;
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
