package net.minecraft;

import stubs.host.Host;

/**
 * Stand-in for Minecraft's render target under intermediary names: a real framebuffer with an RGBA8 colour texture and
 * depth when asked.
 */
public abstract class class_276 {
    public int field_1482, field_1481, field_1476 = -1;
    public final boolean field_1478;
    private int[] buffers;

    protected class_276(boolean useDepth) {
        this.field_1478 = useDepth;
    }

    public int method_30277() {
        return this.buffers[1];
    }

    public void method_1234(int width, int height, boolean onOsx) {
        method_1238();
        this.buffers = Host.createTarget(width, height, this.field_1478);
        this.field_1482 = width;
        this.field_1481 = height;
        this.field_1476 = this.buffers[0];
    }

    public void method_1238() {
        if (this.buffers != null) Host.deleteTarget(this.buffers);
        this.buffers = null;
        this.field_1476 = -1;
    }

    public void method_1235(boolean setViewport) {
        Host.bindTarget(this.field_1476, this.field_1482, this.field_1481, setViewport);
    }
}
