/*
 * Loads loader-specific implementations through Java's ServiceLoader, so common code reaches
 * platform features through one interface.
 */
package dev.zelo.renderscale.platform;

import dev.zelo.renderscale.Constants;
import dev.zelo.renderscale.platform.services.IPlatformHelper;

import java.util.ServiceLoader;

public class Services {

    /**
     * The loader's IPlatformHelper, named in that build's META-INF/services.
     */
    public static final IPlatformHelper PLATFORM = load(IPlatformHelper.class);

    public static <T> T load(Class<T> type) {
        // Only the first provider found is used; with none, the exception surfaces while Services
        // initializes PLATFORM.
        T service = ServiceLoader.load(type).findFirst()
            .orElseThrow(() -> new IllegalStateException("Failed to load service for " + type.getName()));
        Constants.LOG.debug("Loaded {} for service {}", service, type);
        return service;
    }
}
