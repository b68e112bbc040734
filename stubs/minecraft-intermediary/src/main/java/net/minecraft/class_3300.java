package net.minecraft;

import java.io.IOException;

import stubs.host.Host;

/**
 * Stand-in for Minecraft's resource manager under intermediary names: assets/NAMESPACE/PATH on the classpath.
 */
public class class_3300 {
    public class_3298 getResourceOrThrow(class_2960 id) throws IOException {
        Host.openResource(id.namespace, id.path).close();
        return new class_3298(id);
    }
}
