package dev.zelo.renderscale;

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
}
