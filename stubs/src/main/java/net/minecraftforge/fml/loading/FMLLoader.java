// Stand-in for the host (Forge's loader): only its module matters. This jar, named
// fmlloader-1.20.1-47.2.0.jar on the module path, loads as module fmlloader with Forge 47's version.
package net.minecraftforge.fml.loading;

public final class FMLLoader {
    private FMLLoader() {
    }
}
