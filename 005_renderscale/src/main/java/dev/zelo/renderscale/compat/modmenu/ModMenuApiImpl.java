package dev.zelo.renderscale.compat.modmenu;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import dev.zelo.renderscale.config.RenderScaleConfig;

import me.shedaniel.autoconfig.AutoConfig;

import net.minecraft.client.gui.screens.Screen;

@SuppressWarnings("unused")
public class ModMenuApiImpl implements ModMenuApi {

    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // Each call builds a new AutoConfig screen for RenderScaleConfig, cast to Minecraft's
        // Screen type.
        return parent ->
            (Screen) AutoConfig.getConfigScreen(RenderScaleConfig.class, parent).get();
    }
}
