/*
 * Each read reopens the resource through Host by its namespace and path.
 */
package net.minecraft;

import java.io.BufferedReader;
import java.io.IOException;

import stubs.host.Host;

/**
 * Stand-in for Minecraft's resource under intermediary names.
 */
public class class_3298 {
    private final class_2960 id;

    class_3298(class_2960 id) {
        this.id = id;
    }

    public BufferedReader method_43039() throws IOException {
        return Host.openResource(this.id.namespace, this.id.path);
    }
}
