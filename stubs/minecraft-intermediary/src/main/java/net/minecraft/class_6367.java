package net.minecraft;

/**
 * Stand-in for Minecraft's texture render target under intermediary names.
 */
public class class_6367 extends class_276 {
    public class_6367(int width, int height, boolean useDepth, boolean onOsx) {
        super(useDepth);
        method_1234(width, height, onOsx);
    }
}
