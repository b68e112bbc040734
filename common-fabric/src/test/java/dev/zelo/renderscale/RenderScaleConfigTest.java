/*
 * Checks the config's rules: which scale is in force while Iris is present, enabled and has a
 * pack; which filter each scale and setting yields; and that saving from the Mod Menu screen
 * writes the file, resizes the world target and reloads Iris. The Iris state comes from
 * iris.properties in the test game folder, re-read by IrisCompatibility.reloadShaders.
 */
package dev.zelo.renderscale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.terraformersmc.modmenu.api.ModMenuApi;

import dev.zelo.renderscale.compat.iris.IrisCompatibility;
import dev.zelo.renderscale.config.RenderScaleConfig;
import dev.zelo.renderscale.config.RenderScaleConfig.DownscaleFilter;

import java.nio.file.Files;
import java.nio.file.Path;

import me.shedaniel.autoconfig.AutoConfig;

import org.junit.jupiter.api.Test;

import stubs.host.Mods;

class RenderScaleConfigTest {
    @Test
    void scaleFollowsIrisOnlyWhilePresentWithAPackInUse() throws Exception {
        TestClient.start();
        Path iris = Mods.gameDir().resolve("config/iris.properties");
        RenderScaleConfig config = new RenderScaleConfig();
        config.scale = 0.75F;
        config.irisScale = 0.5F;
        Files.writeString(iris, "shaderPack=Pack\n");
        IrisCompatibility.reloadShaders();
        // With Iris present and a pack named, the positive irisScale wins over scale.
        assertEquals(0.5F, config.getScale());
        config.irisScale = -1F;
        assertEquals(0.75F, config.getScale(), "a non-positive irisScale leaves scale");
        config.irisScale = 0.5F;
        Files.writeString(iris, "shaderPack=Pack\nenableShaders=false\n");
        IrisCompatibility.reloadShaders();
        assertEquals(0.75F, config.getScale(), "shaders off");
        Files.writeString(iris, "shaderPack=Pack\n");
        IrisCompatibility.reloadShaders();
        // Removing Iris from the loaded mods, with its file still naming a pack, shows that its
        // absence alone returns the config's scale.
        Object irisMod = Mods.LOADED.remove("iris");
        try {
            assertEquals(0.75F, config.getScale(), "Iris absent");
        } finally {
            // Put back even when the assertion fails, so later tests still see Iris.
            Mods.LOADED.put("iris", (blue.endless.jankson.JsonObject) irisMod);
        }
    }

    @Test
    void filterAndDownscaleRules() {
        RenderScaleConfig config = new RenderScaleConfig();
        config.scale = 0.5F;
        // At 0.5 with the AUTO filter the standard blit is nearest; an explicit BILINEAR,
        // forceBilinear, or a scale above 1 such as 1.5 makes it linear, while exactly 1 stays
        // nearest.
        assertFalse(config.getFilter(), "0.5 with AUTO is nearest");
        config.downscaleFilter = DownscaleFilter.BILINEAR;
        assertTrue(config.getFilter(), "0.5 with BILINEAR is linear");
        config.downscaleFilter = DownscaleFilter.AUTO;
        config.forceBilinear = true;
        assertTrue(config.getFilter());
        config.forceBilinear = false;
        config.scale = 1F;
        assertFalse(config.getFilter());
        config.scale = 1.5F;
        assertTrue(config.getFilter());
        // AUTO picks RGSS below a ratio of 3 and SGSS from 3 on; an explicit filter resolves to
        // itself at any ratio.
        assertEquals(DownscaleFilter.RGSS, DownscaleFilter.AUTO.resolve(2.99));
        assertEquals(DownscaleFilter.SGSS, DownscaleFilter.AUTO.resolve(3.0));
        assertEquals(DownscaleFilter.RGSS, DownscaleFilter.RGSS.resolve(4.0));
        assertEquals(DownscaleFilter.BILINEAR, DownscaleFilter.BILINEAR.resolve(4.0));
        config.sharpeningStrength = 35;
        // A strength of 35 gives a blend of 0.35; the tolerance covers float rounding.
        assertEquals(0.35F, config.getSharpeningBlend(), 1e-6F);
    }

    @Test
    void modMenuScreenSavesTheFileResizesTheWorldAndReloadsIris() throws Exception {
        TestClient.start();
        Path iris = Mods.gameDir().resolve("config/iris.properties");
        Files.writeString(iris, "shaderPack=\n");
        // The file first names no pack and is reloaded, then names one without a reload, so Iris
        // can only report a pack in use if saving the screen reloaded it.
        IrisCompatibility.reloadShaders();
        RenderScale.getInstance().onResolutionChanged();
        Files.writeString(iris, "shaderPack=Pack\n");
        ModMenuApi api = (ModMenuApi) Mods.entrypoints("modmenu").get(0);
        AutoConfig.ConfigScreen screen = (AutoConfig.ConfigScreen) api.getModConfigScreenFactory().create(null);
        screen.editor.set("scale", "2");
        screen.editor.set("sharpeningMode", "RCAS_DENOISE");
        screen.editor.save();
        assertEquals(2F, RenderScale.getConfig().scale);
        // At scale 2 the world is twice the native size on both axes, so with the AUTO filter the
        // ratio of 2 resolves to RGSS and the mode reads RGSS only if saving resized the world
        // target.
        assertEquals("RGSS", RenderScale.getInstance().getScalingMode(), "world target resized on save");
        assertTrue(net.irisshaders.iris.api.v0.IrisApi.getInstance().isShaderPackInUse(), "Iris reloaded on save");
        String file = Files.readString(Mods.gameDir().resolve("config/renderscale.json5"));
        assertTrue(file.contains("\"scale\": 2.0") && file.contains("\"sharpeningMode\": \"RCAS_DENOISE\""), file);
    }
}
