/*
 * Gives Mod Menu, on the client only, a factory that opens the AutoConfig settings screen for
 * RenderScaleConfig.
 */
package dev.zelo.renderscale.compat;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import dev.zelo.renderscale.config.RenderScaleConfig;

import me.shedaniel.autoconfig.AutoConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class ModMenuApiImpl implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // The screen Mod Menu passes becomes the parent, and get() builds a new screen on each
        // open.
        return screen -> AutoConfig.getConfigScreen(RenderScaleConfig.class, screen).get();
    }

}
