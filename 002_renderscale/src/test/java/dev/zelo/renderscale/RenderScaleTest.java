package dev.zelo.renderscale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zelo.renderscale.config.RenderScaleConfig;

import java.nio.ByteBuffer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL33C;

class RenderScaleTest {
	private Minecraft client;
	private RenderScaleConfig config;

	@BeforeEach
	void start() throws Exception {
		TestClient.start();
		client = Minecraft.m_91087_();
		config = RenderScale.getConfig();
		config.scale = 2F;
		config.fsr = true;
		config.targetFrameRate = 0;
		RenderScale.getInstance().onResolutionChanged();
	}

	private static int pixel(RenderTarget target, int x, int y) {
		ByteBuffer pixel = BufferUtils.createByteBuffer(4);
		GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, target.f_83920_);
		GL33C.glReadPixels(x, y, 1, 1, GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE, pixel);
		return pixel.getInt(0);
	}

	@Test
	void framesRenderTheWorldAtScaleAndPresentItOnTheNativeTarget() {
		RenderTarget nativeTarget = client.m_91385_();
		for (int i = 0; i < 3; i++) client.f_91063_.m_109093_();
		RenderTarget world = RenderScale.getInstance().renderTarget;
		assertEquals(client.host.width * 2, world.f_83915_);
		assertEquals(client.host.height * 2, world.f_83916_);
		assertSame(nativeTarget, client.m_91385_());
		assertEquals(client.host.width, client.m_91268_().m_85441_());
		assertEquals(client.host.height, client.m_91268_().m_85442_());
		// The world pass drew into the world target: its sky, then presented on the native target.
		int sky = pixel(world, world.f_83915_ / 4 + 1, world.f_83916_ * 3 / 4 + 1);
		assertTrue((sky & 0xFF0000) != 0, "world target holds the world");
		int shown = pixel(nativeTarget, client.host.width / 4, client.host.height * 3 / 4);
		for (int shift = 0; shift < 24; shift += 8) assertTrue(Math.abs((sky >> shift & 255) - (shown >> shift & 255)) <= 2, "the world reached the native target");
		assertEquals("RGSS", RenderScale.getInstance().getScalingMode());
	}
}
