package net.minecraft.client.main;

import net.minecraft.client.Minecraft;

import stubs.host.Host;
import stubs.host.Mods;

/**
 * Stand-in start of the Minecraft client under SRG names with Forge: the window and client, Forge's loader, then the
 * frame loop.
 */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        Minecraft client = new Minecraft(new Host());
        Mods.loadForge();
        System.exit(client.run());
    }
}
