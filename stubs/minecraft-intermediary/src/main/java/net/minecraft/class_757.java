package net.minecraft;

import stubs.host.Host;
import stubs.host.Weaver;

/**
 * Stand-in for Minecraft's game renderer under intermediary names: render draws the world pass, then the HUD on the
 * main target at the window's size; woven mixins run at each method's HEAD and RETURN.
 */
public class class_757 implements AutoCloseable {
    private final class_310 client;

    public class_757(class_310 client) {
        this.client = client;
    }

    public void method_3192() {
        Weaver.run(this, "method_3192", () -> {
            method_3188();
            this.client.method_1522().method_1235(true);
            this.client.host.drawHud(this.client.method_22683().method_4489(), this.client.method_22683().method_4506());
        });
    }

    public void method_3188() {
        Weaver.run(this, "method_3188", () -> {
            this.client.method_1522().method_1235(true);
            this.client.host.drawWorld(this.client.method_22683().method_4489(), this.client.method_22683().method_4506());
        });
    }

    public void method_34538() {
        Weaver.run(this, "method_34538", () -> Host.LOG.info("Reloaded shaders"));
    }

    @Override
    public void close() {
        Weaver.run(this, "close", () -> Host.LOG.info("Closed the game renderer"));
    }
}
