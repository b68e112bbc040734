/*
 * Exposes class_761's private field_4101, a class_276, to mixin code through @Shadow, and adds no
 * behavior of its own.
 */
package dev.zelo.renderscale.mixin;

import net.minecraft.class_276;
import net.minecraft.class_761;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(class_761.class)
public abstract class MixinLevelRenderer {
    @Shadow private class_276 field_4101;
}
