package dev.zelo.renderscale;

import dev.zelo.renderscale.config.RenderScaleConfig;

import net.minecraftforge.fml.common.Mod;

@Mod(Constants.MOD_ID)
public class RenderScaleForge {
	public RenderScaleForge() {
		// The config is registered first: RenderScale reads it from its first frame.
		new RenderScale(RenderScaleConfig.init());
	}
}
