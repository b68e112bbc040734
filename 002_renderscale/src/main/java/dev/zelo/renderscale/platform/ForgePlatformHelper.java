/*
 * Answers the platform-helper queries on Forge with a fixed platform name, Forge's own mod list
 * and the loader's production flag.
 */
package dev.zelo.renderscale.platform;

import dev.zelo.renderscale.platform.services.IPlatformHelper;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLLoader;

public class ForgePlatformHelper implements IPlatformHelper {
	@Override
	public String getPlatformName() {
		return "Forge";
	}

	@Override
	public boolean isModLoaded(String modId) {
		return ModList.get().isLoaded(modId);
	}

	@Override
	public boolean isDevelopmentEnvironment() {
		// The development environment is anything that is not production, so the flag is negated.
		return !FMLLoader.isProduction();
	}
}
