/*
 * Gives Mod Menu a settings screen for this mod by returning a factory that builds an AutoConfig
 * screen for RenderScaleConfig.
 */
package dev.zelo.renderscale.compat.modmenu;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import dev.zelo.renderscale.config.RenderScaleConfig;

import me.shedaniel.autoconfig.AutoConfig;

@SuppressWarnings("unused")
public class ModMenuApiImpl implements ModMenuApi {

    /**
     * The parent is handed to AutoConfig so that its screen can go back to the caller's screen.
     */
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // Each call builds a new AutoConfig screen for RenderScaleConfig.
        return parent ->
            AutoConfig.getConfigScreen(RenderScaleConfig.class, parent).get();
    }
}
