/*
 * Answers the platform-helper queries on Fabric by handing mod lookup and the
 * development-environment check to FabricLoader's instance, with a fixed platform name.
 */
package dev.zelo.renderscale.platform;

import dev.zelo.renderscale.platform.services.IPlatformHelper;

import net.fabricmc.loader.api.FabricLoader;

public class FabricPlatformHelper implements IPlatformHelper {

    @Override
    public String getPlatformName() {
        return "Fabric";
    }

    @Override
    public boolean isModLoaded(String modId) {
        // The mod id is looked up in the loader's own list of loaded mods.
        return FabricLoader.getInstance().isModLoaded(modId);
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        return FabricLoader.getInstance().isDevelopmentEnvironment();
    }
}
