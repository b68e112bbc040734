package net.minecraft;

/**
 * Stand-in for Minecraft's window under intermediary names: the framebuffer size it reports, which the mod sets while
 * the world renders at scale, as its access widener allows.
 */
public class class_1041 {
    private int width, height;

    public class_1041(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int method_4489() {
        return this.width;
    }

    public int method_4506() {
        return this.height;
    }

    public void method_35642(int width) {
        this.width = width;
    }

    public void method_35643(int height) {
        this.height = height;
    }
}
