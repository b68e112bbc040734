package net.minecraft.server.packs.resources;

import net.minecraft.resources.ResourceLocation;

import java.io.IOException;

import stubs.host.Host;

/**
 * Stand-in for Minecraft's resource manager under Mojang names: assets/NAMESPACE/PATH on the classpath.
 */
public class ResourceManager {
    public Resource getResourceOrThrow(ResourceLocation id) throws IOException {
        Host.openResource(id.namespace, id.path).close();
        return new Resource(id);
    }
}
