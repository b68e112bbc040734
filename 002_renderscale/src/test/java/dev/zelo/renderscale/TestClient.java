package dev.zelo.renderscale;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import java.nio.file.Files;

import net.minecraft.client.Minecraft;

import stubs.host.Host;
import stubs.host.Mods;

/**
 * Starts the stand-in client with the mod once per test JVM, in a fresh game folder.
 */
final class TestClient {
	private TestClient() {
	}

	static Host start() throws Exception {
		if (Minecraft.m_91087_() != null) return Minecraft.m_91087_().host;
		System.setProperty("stubs.gameDir", Files.createTempDirectory("renderscale").toString());
		Minecraft client = new Minecraft(new Host());
		Mods.loadForge();
		return client.host;
	}

	static int run() {
		return Minecraft.m_91087_().run();
	}

	/**
	 * One frame through the game renderer and its woven mixins.
	 */
	static void frame() {
		Minecraft.m_91087_().f_91063_.m_109093_();
	}

	/**
	 * Framebuffer, width and height of the world's own target, or of the client's main target.
	 */
	static int[] target(boolean world) {
		RenderTarget target = world ? RenderScale.getInstance().renderTarget : Minecraft.m_91087_().m_91385_();
		return new int[]{target.f_83920_, target.f_83915_, target.f_83916_};
	}

	static int[] window() {
		Window window = Minecraft.m_91087_().m_91268_();
		return new int[]{window.m_85441_(), window.m_85442_()};
	}
}
