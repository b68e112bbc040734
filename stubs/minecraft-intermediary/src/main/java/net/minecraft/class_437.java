package net.minecraft;

/**
 * Stand-in for Minecraft's screen under intermediary names.
 */
public class class_437 {
}
