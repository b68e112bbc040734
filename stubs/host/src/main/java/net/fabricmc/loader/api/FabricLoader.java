package net.fabricmc.loader.api;

import stubs.host.Mods;

/**
 * Stand-in for Fabric Loader: the mods found on the classpath, and the development flag from -Dfabric.development.
 */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public boolean isModLoaded(String id) {
        return Mods.LOADED.containsKey(id);
    }

    public boolean isDevelopmentEnvironment() {
        return Boolean.getBoolean("fabric.development");
    }
}
