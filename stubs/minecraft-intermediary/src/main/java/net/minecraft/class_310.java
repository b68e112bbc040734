package net.minecraft;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

import stubs.host.Host;

/**
 * Stand-in for Minecraft's client under intermediary names, thin over {@link Host}: main render target, window,
 * resources, game and level renderers, and the frame loop (render, client tick listeners, the main target shown).
 */
public class class_310 {
    public static final boolean field_1703 = false;
    private static class_310 instance;
    public final Host host;
    private final class_1041 window;
    private final class_3300 resourceManager = new class_3300();
    /**
     * The main render target; not final, as the mod's access widener makes it.
     */
    public class_276 field_1689;
    public final class_761 field_1769;
    public final class_757 field_1773;

    public class_310(Host host) {
        instance = this;
        this.host = host;
        this.window = new class_1041(host.width, host.height);
        this.field_1689 = new class_6367(host.width, host.height, true, field_1703);
        this.field_1769 = new class_761(host.width, host.height);
        this.field_1773 = new class_757(this);
    }

    public static class_310 method_1551() {
        return instance;
    }

    public class_276 method_1522() {
        return this.field_1689;
    }

    public class_1041 method_22683() {
        return this.window;
    }

    public class_3300 method_1478() {
        return this.resourceManager;
    }

    public void method_1592() {
        this.host.stop();
    }

    public int run() {
        return this.host.run(() -> {
            this.field_1773.method_3192();
            for (ClientTickEvents.EndTick listener : ClientTickEvents.END_CLIENT_TICK.listeners()) listener.onEndTick(this);
            this.host.present(this.field_1689.field_1476);
        }, this.field_1773::method_34538, this.field_1773::close);
    }
}
