package dev.zelo.renderscale;

import dev.zelo.renderscale.config.RenderScaleConfig;

import net.fabricmc.api.ClientModInitializer;

public class RenderScaleFabric implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        // The config is registered first: RenderScale reads it from its first frame.
        new RenderScale(RenderScaleConfig.init());
    }
}
