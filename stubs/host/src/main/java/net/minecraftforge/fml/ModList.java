package net.minecraftforge.fml;

import stubs.host.Mods;

/**
 * Stand-in for Forge's mod list: the mod ids of the mods.toml files found on the classpath.
 */
public final class ModList {
    private static final ModList INSTANCE = new ModList();

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return Mods.LOADED.containsKey(modId);
    }
}
