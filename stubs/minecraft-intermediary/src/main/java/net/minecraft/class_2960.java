package net.minecraft;

import stubs.host.Host;

/**
 * Stand-in for Minecraft's resource location under intermediary names: "namespace:path", minecraft when no namespace
 * is given; tryParse gives null for an invalid one.
 */
public final class class_2960 {
    public final String namespace, path;

    private class_2960(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public static class_2960 method_12829(String id) {
        String[] parts = Host.parseLocation(id);
        return parts == null ? null : new class_2960(parts[0], parts[1]);
    }

    @Override
    public String toString() {
        return this.namespace + ":" + this.path;
    }
}
