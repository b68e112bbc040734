package me.shedaniel.autoconfig.event;

import me.shedaniel.autoconfig.ConfigData;
import me.shedaniel.autoconfig.ConfigHolder;

/**
 * Stand-in for Cloth AutoConfig's serialize events. A listener's result is the world's InteractionResult, which the
 * stand-in ignores.
 */
public final class ConfigSerializeEvent {
    private ConfigSerializeEvent() {
    }

    @FunctionalInterface
    public interface Save<T extends ConfigData> {
        Object onSave(ConfigHolder<T> holder, T config);
    }
}
