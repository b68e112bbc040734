package dev.zelo.renderscale.gametest;

import net.minecraft.client.Minecraft;

/**
 * The in-game self test: once some frames have rendered, LegacyFsrTest runs once and the client
 * ends.
 */
public final class RenderScaleAutoTest extends AbstractAutoTest {
	public static final RenderScaleAutoTest INSTANCE = new RenderScaleAutoTest();

	private RenderScaleAutoTest() {
	}

	public void tick(Minecraft client) {
		if (this.run(LegacyFsrTest::verify)) {
			client.m_91395_();
		}
	}
}
