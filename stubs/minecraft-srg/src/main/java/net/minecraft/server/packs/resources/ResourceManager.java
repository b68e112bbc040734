package net.minecraft.server.packs.resources;

import net.minecraft.resources.ResourceLocation;

import java.io.IOException;

import stubs.host.Host;

/**
 * Stand-in for Minecraft's resource manager under SRG names: assets/NAMESPACE/PATH on the classpath.
 */
public class ResourceManager {
    public Resource m_215593_(ResourceLocation id) throws IOException {
        Host.openResource(id.namespace, id.path).close();
        return new Resource(id);
    }
}
