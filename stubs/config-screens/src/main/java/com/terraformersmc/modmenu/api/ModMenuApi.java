package com.terraformersmc.modmenu.api;

/**
 * Stand-in for ModMenu's entrypoint type for the Mojang and SRG worlds: the Mods screen's "configure" opens the screen its
 * factory makes.
 */
public interface ModMenuApi {
    default ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> null;
    }
}
