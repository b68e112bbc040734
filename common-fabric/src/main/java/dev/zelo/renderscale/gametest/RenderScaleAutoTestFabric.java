/*
 * Registers RenderScaleAutoTest's tick to run at the end of every client tick, but only when
 * RenderScaleAutoTest.ENABLED is true at client initialisation.
 */
package dev.zelo.renderscale.gametest;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

public class RenderScaleAutoTestFabric implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        if (!RenderScaleAutoTest.ENABLED) return;

        ClientTickEvents.END_CLIENT_TICK.register(RenderScaleAutoTest.INSTANCE::tick);
    }
}
