package me.shedaniel.autoconfig;

import me.shedaniel.autoconfig.serializer.ConfigSerializer;

import java.util.function.Supplier;

import net.minecraft.class_437;

import stubs.host.ConfigEditor;

/**
 * Stand-in for Cloth AutoConfig under intermediary names: registers a config and gives its screen, which lists the
 * config's entries and saves through the holder.
 */
public final class AutoConfig {
    private AutoConfig() {
    }

    public static <T extends ConfigData> ConfigHolder<T> register(Class<T> type, ConfigSerializer.Factory<T> factory) {
        return ConfigHolder.register(type, factory);
    }

    public static <T extends ConfigData> Supplier<class_437> getConfigScreen(Class<T> type, class_437 parent) {
        return () -> new ConfigScreen(parent, new ConfigEditor(ConfigHolder.get(type)));
    }

    public static final class ConfigScreen extends class_437 {
        public final class_437 parent;
        public final ConfigEditor editor;

        ConfigScreen(class_437 parent, ConfigEditor editor) {
            this.parent = parent;
            this.editor = editor;
        }
    }
}
