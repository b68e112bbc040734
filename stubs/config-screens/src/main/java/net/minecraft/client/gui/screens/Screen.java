package net.minecraft.client.gui.screens;

/**
 * Stand-in for Minecraft's screen, one class for the Mojang and SRG worlds, which share its name.
 */
public class Screen {
}
