package me.shedaniel.autoconfig;

import me.shedaniel.autoconfig.serializer.ConfigSerializer;

import java.util.function.Supplier;

import net.minecraft.client.gui.screens.Screen;

import stubs.host.ConfigEditor;

/**
 * Stand-in for Cloth AutoConfig for the Mojang and SRG worlds: registers a config and gives its screen, which lists the
 * config's entries and saves through the holder.
 */
public final class AutoConfig {
    private AutoConfig() {
    }

    public static <T extends ConfigData> ConfigHolder<T> register(Class<T> type, ConfigSerializer.Factory<T> factory) {
        return ConfigHolder.register(type, factory);
    }

    public static <T extends ConfigData> Supplier<Screen> getConfigScreen(Class<T> type, Screen parent) {
        return () -> new ConfigScreen(parent, new ConfigEditor(ConfigHolder.get(type)));
    }

    public static final class ConfigScreen extends Screen {
        public final Screen parent;
        public final ConfigEditor editor;

        ConfigScreen(Screen parent, ConfigEditor editor) {
            this.parent = parent;
            this.editor = editor;
        }
    }
}
