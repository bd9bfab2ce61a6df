// Stand-in for FML's environment: which physical side this process is (settable by the start).
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    public static Dist dist = Dist.CLIENT;
    public static boolean production = false;

    private FMLEnvironment() {
    }
}
