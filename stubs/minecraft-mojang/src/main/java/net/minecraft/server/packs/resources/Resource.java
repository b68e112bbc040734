package net.minecraft.server.packs.resources;

import net.minecraft.resources.ResourceLocation;

import java.io.BufferedReader;
import java.io.IOException;

import stubs.host.Host;

/**
 * Stand-in for Minecraft's resource under Mojang names.
 */
public class Resource {
    private final ResourceLocation id;

    Resource(ResourceLocation id) {
        this.id = id;
    }

    public BufferedReader openAsReader() throws IOException {
        // Reads by id via Host, not a pack.
        return Host.openResource(this.id.namespace, this.id.path);
    }
}
