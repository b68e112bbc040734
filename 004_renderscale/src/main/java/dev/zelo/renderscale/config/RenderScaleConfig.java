package dev.zelo.renderscale.config;

import dev.zelo.renderscale.CommonClass;
import dev.zelo.renderscale.compat.iris.IrisCompatibility;
import dev.zelo.renderscale.platform.Services;

import me.shedaniel.autoconfig.AutoConfig;
import me.shedaniel.autoconfig.ConfigData;
import me.shedaniel.autoconfig.ConfigHolder;
import me.shedaniel.autoconfig.annotation.Config;
import me.shedaniel.autoconfig.annotation.ConfigEntry;
import me.shedaniel.autoconfig.serializer.JanksonConfigSerializer;

import net.irisshaders.iris.api.v0.IrisApi;
import net.minecraft.class_1269;

@Config(name = "renderscale")
public class RenderScaleConfig implements ConfigData {

    public float scale = 1F;
    public boolean forceLinear = false;

    /**
     * Values at or below zero, including the default -1, leave scale in effect even while a shader
     * pack is active.
     */
    @ConfigEntry.Category("iris")
    @ConfigEntry.Gui.Tooltip
    public float irisScale = -1F;

    public static ConfigHolder<RenderScaleConfig> init() {
        var c = AutoConfig.register(RenderScaleConfig.class, JanksonConfigSerializer::new);
        // Apply the new resolution and reload shaders whenever the config is saved
        c.registerSaveListener((m, d) -> {
            CommonClass.getInstance().onResolutionChanged();
            IrisCompatibility.reloadShaders();
            return (class_1269) null;
        });
        return c;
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
        // Linear filtering applies when forced or when the scale exceeds 1, e.g. 1.5, but not at 1
        // or 0.5.
        return forceLinear || getScale() > 1;
    }
}
