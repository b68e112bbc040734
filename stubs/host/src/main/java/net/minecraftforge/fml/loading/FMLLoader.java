package net.minecraftforge.fml.loading;

/**
 * Stand-in for Forge's loader state: production unless -Dforge.development is set.
 */
public final class FMLLoader {
    private FMLLoader() {
    }

    public static boolean isProduction() {
        return !Boolean.getBoolean("forge.development");
    }
}
