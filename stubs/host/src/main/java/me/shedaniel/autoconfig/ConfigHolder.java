package me.shedaniel.autoconfig;

import me.shedaniel.autoconfig.annotation.Config;
import me.shedaniel.autoconfig.event.ConfigSerializeEvent;
import me.shedaniel.autoconfig.serializer.ConfigSerializer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Cloth AutoConfig's config holder: loads the config through its serializer on registration (creating
 * the file from the defaults when absent), and on save runs the save listeners, then writes it.
 */
public final class ConfigHolder<T extends ConfigData> {
    private static final Map<Class<?>, ConfigHolder<?>> HOLDERS = new HashMap<>();
    private final ConfigSerializer<T> serializer;
    private final List<ConfigSerializeEvent.Save<T>> saveListeners = new ArrayList<>();
    private T config;

    private ConfigHolder(ConfigSerializer<T> serializer) {
        this.serializer = serializer;
    }

    public static <T extends ConfigData> ConfigHolder<T> register(Class<T> type, ConfigSerializer.Factory<T> factory) {
        if (HOLDERS.containsKey(type)) throw new IllegalStateException("Config " + type + " already registered");
        ConfigHolder<T> holder = new ConfigHolder<>(factory.create(type.getAnnotation(Config.class), type));
        try {
            holder.config = holder.serializer.deserialize();
            holder.serializer.serialize(holder.config);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        HOLDERS.put(type, holder);
        return holder;
    }

    @SuppressWarnings("unchecked")
    public static <T extends ConfigData> ConfigHolder<T> get(Class<T> type) {
        ConfigHolder<T> holder = (ConfigHolder<T>) HOLDERS.get(type);
        if (holder == null) throw new IllegalStateException("Config " + type + " is not registered");
        return holder;
    }

    public T getConfig() {
        return this.config;
    }

    public void registerSaveListener(ConfigSerializeEvent.Save<T> listener) {
        this.saveListeners.add(listener);
    }

    public void save() {
        for (ConfigSerializeEvent.Save<T> listener : this.saveListeners) listener.onSave(this, this.config);
        try {
            this.serializer.serialize(this.config);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
