/*
 * Runs the early update step while the mod launcher initializes. It records the absolute game
 * directory, skips every launch target except forgeclient and forgeserver, and checks the Forge
 * version. It then starts an UpdateEngine session against the public release server. The session
 * stays in a static field until a shutdown hook closes it to release the updater lock, and
 * UpdaterLocator reads gameDirectory.
 */
package dev.tc4.updater.bootstrap;

import cpw.mods.modlauncher.api.IEnvironment;
import cpw.mods.modlauncher.api.ITransformationService;
import cpw.mods.modlauncher.api.ITransformer;

import dev.tc4.updater.ReleaseApi;
import dev.tc4.updater.UpdateEngine;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.minecraftforge.fml.loading.FMLLoader;

public final class UpdaterService implements ITransformationService {
    private static final System.Logger LOG = System.getLogger("ThaumcraftUpdater");
    static Path gameDirectory;
    private static UpdateEngine.Session session;

    @Override public String name() { return "thaumcraftupdater"; }
    @Override public void onLoad(IEnvironment environment, Set<String> otherServices) {}

    @Override
    public void initialize(IEnvironment environment) {
        // This is assigned before the launch-target check, so gameDirectory is set even when
        // updates are skipped.
        gameDirectory = environment.getProperty(IEnvironment.Keys.GAMEDIR.get())
                .orElseThrow().toAbsolutePath().normalize();
        String target = environment.getProperty(IEnvironment.Keys.LAUNCHTARGET.get()).orElse("");
        if (!target.equals("forgeclient") && !target.equals("forgeserver")) {
            log("Skipping updates for development/non-production launch target: " + target);
            return;
        }
        // The Forge module version looks like "1.20.1-47.x.y"; the part after the Minecraft version is the Forge version.
        String forge = FMLLoader.class.getModule().getDescriptor().rawVersion().orElse(null);
        if (forge == null || !forge.startsWith("1.20.1-47.")) {
            throw new IllegalStateException("ThaumcraftUpdater requires Minecraft 1.20.1 / Forge 47");
        }
        // For "1.20.1-47.2.0", the seven-character prefix "1.20.1-" is cut, giving "47.2.0". The
        // side is CLIENT for forgeclient and SERVER otherwise, which after the target check can
        // only mean forgeserver.
        var context = new UpdateEngine.Context("1.20.1", forge.substring("1.20.1-".length()),
                target.equals("forgeclient") ? "CLIENT" : "SERVER");
        log("EARLY_UPDATE_BEGIN");
        session = new UpdateEngine(new ReleaseApi(ReleaseApi.PUBLIC_SERVER), UpdaterService::log).start(gameDirectory, context);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try { session.close(); } catch (IOException error) { log("Could not release updater lock: " + error.getMessage()); }
        }, "ThaumcraftUpdater lock release"));
        log("EARLY_UPDATE_COMPLETE: " + session.result().message());
    }

    private static void log(String message) {
        LOG.log(System.Logger.Level.INFO, "[ThaumcraftUpdater] " + message);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public List<ITransformer> transformers() {
        // No class transformers are registered, so this service acts only through its initialize
        // hook.
        return List.of();
    }
}
