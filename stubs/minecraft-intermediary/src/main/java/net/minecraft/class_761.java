package net.minecraft;

/**
 * Stand-in for Minecraft's level renderer under intermediary names, with its entity target.
 */
public class class_761 {
    private class_276 field_4101;

    public class_761(int width, int height) {
        this.field_4101 = new class_6367(width, height, true, class_310.field_1703);
    }
}
