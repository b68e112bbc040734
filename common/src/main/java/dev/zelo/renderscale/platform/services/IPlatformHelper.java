/*
 * Lets shared code ask the mod loader for its name, loaded mods and development mode.
 */
package dev.zelo.renderscale.platform.services;

public interface IPlatformHelper {

    String getPlatformName();

    boolean isModLoaded(String modId);

    boolean isDevelopmentEnvironment();

    default String getEnvironmentName() {
        return isDevelopmentEnvironment() ? "development" : "production";
    }
}
