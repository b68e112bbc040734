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
    public boolean forceLinear = false;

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
        // Linear filtering turns on whenever the effective scale exceeds 1, for example 1.5, even
        // with forceLinear false.
        return this.forceLinear || this.getScale() > 1;
    }
}
