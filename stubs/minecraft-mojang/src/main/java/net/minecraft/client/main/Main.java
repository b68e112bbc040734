package net.minecraft.client.main;

import com.terraformersmc.modmenu.api.ModMenuApi;

import me.shedaniel.autoconfig.AutoConfig;

import net.minecraft.client.Minecraft;

import stubs.host.Host;
import stubs.host.Mods;

/**
 * Stand-in start of the Minecraft client under Mojang names with Fabric: the window and client, Fabric's
 * loader, then the frame loop. -Dstubs.configure=EDITS opens each mod's ModMenu config screen, types the edits
 * ("name=value,...") and saves.
 */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        Minecraft client = new Minecraft(new Host());
        Mods.loadFabric();
        String edits = System.getProperty("stubs.configure");
        if (edits != null) {
            for (Object api : Mods.entrypoints("modmenu")) ((AutoConfig.ConfigScreen) ((ModMenuApi) api).getModConfigScreenFactory().create(null)).editor.apply(edits);
        }
        System.exit(client.run());
    }
}
