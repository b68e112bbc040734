package net.minecraft;

/**
 * Stand-in for Minecraft's interaction result under intermediary names; only its type is used.
 */
public enum class_1269 {
}
