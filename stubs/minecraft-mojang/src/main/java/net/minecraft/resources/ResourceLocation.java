package net.minecraft.resources;

import stubs.host.Host;

/**
 * Stand-in for Minecraft's resource location under Mojang names: "namespace:path", minecraft when no namespace
 * is given; tryParse gives null for an invalid one.
 */
public final class ResourceLocation {
    public final String namespace, path;

    private ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public static ResourceLocation tryParse(String id) {
        String[] parts = Host.parseLocation(id);
        return parts == null ? null : new ResourceLocation(parts[0], parts[1]);
    }

    @Override
    public String toString() {
        return this.namespace + ":" + this.path;
    }
}
