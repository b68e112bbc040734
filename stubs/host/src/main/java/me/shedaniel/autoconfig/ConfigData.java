package me.shedaniel.autoconfig;

/**
 * Stand-in for Cloth AutoConfig's config marker type.
 */
public interface ConfigData {
}
