/*
 * Runs UpdateEngine against two temporary directories: a game directory and a releases directory
 * that ReleaseServer serves on a free port. Tests install jars into game/mods, publish jars under
 * releases/modid/version, then run the engine with a client context. They check the resulting mods
 * directory or, for skipped updates, that every file kept its name and SHA-256. Engine messages
 * are collected in log through the consumer passed to the constructor.
 */
package dev.tc4.updater;

import static dev.tc4.updater.Jars.dependency;
import static dev.tc4.updater.Jars.jar;
import static dev.tc4.updater.Jars.mod;
import static dev.tc4.updater.Jars.toml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.ReleaseServer;

/** Updates real jars in a temporary game directory from the stand-in release server. */
class UpdateEngineTest {
    private static final UpdateEngine.Context CLIENT = new UpdateEngine.Context("1.20.1", "47.2.0", "CLIENT");
    @TempDir
    Path game;
    @TempDir
    Path releases;
    private HttpServer server;
    private UpdateEngine engine;
    private final List<String> log = new ArrayList<>();

    @BeforeEach
    void start() throws IOException {
        server = ReleaseServer.start(releases, 0);
        // Only the port comes from the running server; the host name in the URI is fixed text.
        engine = new UpdateEngine(new ReleaseApi(URI.create("https://releases.example:" + server.getAddress().getPort() + "/")), log::add);
        Files.createDirectories(game.resolve("mods"));
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    private void install(String filename, byte[] jar) throws IOException {
        Files.write(game.resolve("mods").resolve(filename), jar);
    }

    private void release(String modid, String version, byte[] jar) throws IOException {
        Path folder = Files.createDirectories(releases.resolve(modid).resolve(version));
        // Published jars are named modid-version.jar, the name the updated mod is expected to
        // appear under in mods.
        Files.write(folder.resolve(modid + "-" + version + ".jar"), jar);
    }

    private Map<String, String> mods() throws IOException {
        // A TreeMap keeps file names sorted, so keySet has a fixed order and two snapshots compare
        // by content.
        Map<String, String> hashes = new TreeMap<>();
        try (Stream<Path> files = Files.list(game.resolve("mods"))) {
            for (Path file : files.toList()) {
                hashes.put(file.getFileName().toString(), FilesSupport.sha256(file));
            }
        }
        return hashes;
    }

    /**
     * Takes a snapshot before and after a run, so a skip must both report the reason as a message
     * prefix and leave every file name and hash unchanged.
     */
    private void assertSkipped(String reason) throws IOException {
        Map<String, String> before = mods();
        String message = engine.run(game, CLIENT).message();
        assertTrue(message.startsWith("Update skipped; original mods retained: " + reason), message);
        assertEquals(before, mods());
    }

    @Test
    void updatesInOneTransactionAndHoldsTheLockUntilClosed() throws IOException {
        install("thaumcraft-1.0.0.jar", mod("thaumcraft", "1.0.0", ""));
        // automagy requires thaumcraft 1.0.5 or later, which only the update provides.
        install("automagy-2.0.0.jar", mod("automagy", "2.0.0", dependency("automagy", "thaumcraft", "[1.0.5,)", "BOTH")));
        release("thaumcraft", "1.0.5", mod("thaumcraft", "1.0.5", dependency("thaumcraft", "forge", "[47,)", "BOTH")));
        // The session keeps the game directory locked until it is closed, so a second lock inside
        // the block must throw StartupBlocked.
        try (UpdateEngine.Session session = engine.start(game, CLIENT)) {
            assertEquals(new UpdateEngine.Result(1, "Updated 1 mod(s); Forge will load the replacements in this launch"), session.result());
            assertThrows(UpdateTransaction.StartupBlocked.class, () -> new UpdateTransaction(game).lock());
        }
        // After close, thaumcraft-1.0.0.jar is gone and the new jar sits under its release file
        // name.
        assertEquals(List.of("automagy-2.0.0.jar", "thaumcraft-1.0.5.jar"), List.copyOf(mods().keySet()));
        assertTrue(log.contains("Updated thaumcraft 1.0.0 -> 1.0.5"), log.toString());
    }

    @Test
    void oneShotRunReleasesTheLock() throws IOException {
        install("thaumcraft-1.0.0.jar", mod("thaumcraft", "1.0.0", ""));
        release("thaumcraft", "1.0.0.1", mod("thaumcraft", "1.0.0.1", ""));
        assertEquals("No eligible updates for the selected channel and major-update policy", engine.run(game, CLIENT).message());
        // Taking the lock and closing it at once shows that run released the lock when it
        // returned.
        new UpdateTransaction(game).lock().close();
    }

    @Test
    void majorUpdatesWaitForAllowMajorUpdates() throws IOException {
        install("thaumcraft-1.0.0.jar", mod("thaumcraft", "1.0.0", ""));
        // 1.0.0 to 1.1.0 changes the second part, called x in the log's w.x.y[.z], so the update
        // waits for allowMajorUpdates.
        release("thaumcraft", "1.1.0", mod("thaumcraft", "1.1.0", ""));
        assertEquals(0, engine.run(game, CLIENT).updated());
        assertTrue(log.contains("Skipping major update thaumcraft 1.0.0 -> 1.1.0; allowMajorUpdates=false (x changes in w.x.y[.z])"), log.toString());
        // writeString needs the config directory to exist, so this relies on the first run having
        // created the file's folder.
        Files.writeString(game.resolve("config/thaumcraftupdater.toml"), "includeUnstable = false\nallowMajorUpdates = true\n");
        assertEquals(1, engine.run(game, CLIENT).updated());
    }

    @Test
    void refusesJarsThatCannotBeReplacedOneForOne() throws IOException {
        // The release folder says 1.0.5 but the jar inside declares 1.0.6, so the downloaded jar's
        // identity does not match the release.
        release("thaumcraft", "1.0.5", mod("thaumcraft", "1.0.6", ""));
        install("thaumcraft-1.0.0.jar", mod("thaumcraft", "1.0.0", ""));
        assertSkipped("Downloaded JAR identity/early-service mismatch: thaumcraft");
        // The installed jar now declares two mods, so it cannot be swapped for a single-mod
        // release.
        install("thaumcraft-1.0.0.jar", jar("META-INF/mods.toml", toml("thaumcraft", "1.0.0", "[[mods]]\nmodId=\"automagy\"\nversion=\"1.0.0\"\n")));
        assertSkipped("Cannot replace multi-mod/early-service JAR");
        // A single-mod jar that registers an ITransformationService service is treated as an early
        // service and refused the same way.
        install("thaumcraft-1.0.0.jar", jar("META-INF/mods.toml", toml("thaumcraft", "1.0.0", ""),
                "META-INF/services/cpw.mods.modlauncher.api.ITransformationService", "a.Service\n"));
        assertSkipped("Cannot replace multi-mod/early-service JAR");
    }

    @Test
    void checksTheDependenciesOfTheResultingMods() throws IOException {
        install("thaumcraft-1.0.0.jar", mod("thaumcraft", "1.0.0", ""));
        // automagy accepts thaumcraft only up to 1.0.4, so the 1.0.5 update would break it.
        install("automagy-2.0.0.jar", mod("automagy", "2.0.0", dependency("automagy", "thaumcraft", "[1.0,1.0.4]", "BOTH")));
        release("thaumcraft", "1.0.5", mod("thaumcraft", "1.0.5", ""));
        assertSkipped("Dependency conflict: automagy needs thaumcraft [1.0,1.0.4], found 1.0.5");
        install("automagy-2.0.0.jar", mod("automagy", "2.0.0", ""));
        // The new release needs baubles, which no installed jar provides, and serverutils with
        // side SERVER. The expected message names only baubles, so a CLIENT run does not demand
        // the server-side one.
        release("thaumcraft", "1.0.5", mod("thaumcraft", "1.0.5", dependency("thaumcraft", "baubles", "[1.5,)", "BOTH")
                + dependency("thaumcraft", "serverutils", "", "SERVER")));
        assertSkipped("Missing required dependency baubles for thaumcraft");
        // A jar with no mods of its own embeds baubles 1.5.0 through jarjar, and that embedded
        // copy satisfies the dependency, so the update proceeds.
        install("library.jar", jar("META-INF/jarjar/metadata.json", "{\"jars\": [{\"path\": \"META-INF/jarjar/b.jar\"}]}",
                "META-INF/jarjar/b.jar", mod("baubles", "1.5.0", "")));
        assertEquals(1, engine.run(game, CLIENT).updated());
    }
}
