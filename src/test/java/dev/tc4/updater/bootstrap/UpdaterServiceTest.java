/*
 * Drives the bootstrap the way the host launcher does. Launcher.launch runs the services this
 * module registers, in process, for one launch target and returns the paths they offer.
 * launchProcess starts a separate JVM with a copy of the module-path jar under a chosen fmlloader
 * file name. Records from the ThaumcraftUpdater logger are captured into log during each test, so
 * assertions can match exact messages.
 */
package dev.tc4.updater.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import dev.tc4.updater.FilesSupport;
import dev.tc4.updater.Jars;
import dev.tc4.updater.ModMetadata;
import dev.tc4.updater.ReleaseApi;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.Launcher;
import stubs.ReleaseServer;

/** Launches as the host does, through the services this jar registers. */
class UpdaterServiceTest {
    @TempDir
    Path game;
    private final List<String> log = new ArrayList<>();
    /**
     * Keeps only each record's raw message, with no formatting or parameters applied.
     */
    private final Handler handler = new Handler() {
        @Override public void publish(LogRecord record) { log.add(record.getMessage()); }
        @Override public void flush() { }
        @Override public void close() { }
    };

    @BeforeEach
    void capture() throws IOException {
        // Logger.getLogger returns the same named logger for the whole JVM, so the handler is
        // removed after each test to keep tests from collecting each other's records.
        Logger.getLogger("ThaumcraftUpdater").addHandler(handler);
        Files.createDirectories(game.resolve("mods"));
    }

    @AfterEach
    void release() {
        Logger.getLogger("ThaumcraftUpdater").removeHandler(handler);
    }

    private List<Path> launch(String target) {
        return Launcher.launch(game, target, getClass().getClassLoader());
    }

    /** Launches the stand-in launcher in another JVM, with the stand-in jar under the given name. */
    private String launchProcess(String fmlloaderJar) throws IOException, InterruptedException {
        // The module-path property is used as a single jar path. The two calls differ only in the
        // copied file name, and their expected messages differ with it.
        Path jar = Files.copy(Path.of(System.getProperty("jdk.module.path")), game.resolve(fmlloaderJar));
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-p", jar.toString(), "--add-modules", "fmlloader", "-cp", System.getProperty("java.class.path"),
                "stubs.Launcher", "--gameDir", game.toString(), "--launchTarget", "forgeclient").redirectErrorStream(true).start();
        // Reading all output before waitFor keeps the child from stalling on a full output pipe.
        String output = new String(process.getInputStream().readAllBytes());
        // Both guarded launches are expected to exit with status 1, and the output is shown if
        // they do not.
        assertEquals(1, process.waitFor(), output);
        return output;
    }

    @Test
    void aProductionLaunchUpdatesThenOffersTheUnpackedMarker() throws IOException {
        List<Path> files = launch("forgeclient");
        assertTrue(Files.isRegularFile(game.resolve("config/thaumcraftupdater.toml")));
        // With no managed mods the update still runs, logs both lines, and creates the config
        // file.
        assertEquals(List.of("[ThaumcraftUpdater] EARLY_UPDATE_BEGIN", "[ThaumcraftUpdater] EARLY_UPDATE_COMPLETE: No managed mods installed"), log);
        Path marker = files.get(0);
        // The marker is unpacked into .thaumcraftupdater/loader under its own SHA-256, so its name
        // stands for its content.
        assertEquals(List.of(game.resolve(".thaumcraftupdater/loader/" + FilesSupport.sha256(marker) + ".jar")), files);
        assertEquals(Map.of("thaumcraftupdater", "0.2.1"), ModMetadata.read(marker).mods());
        assertEquals(files, new UpdaterLocator().scanMods());
        Files.writeString(marker, "changed");
        // Once the content changes, its hash no longer matches its name and scanMods throws.
        assertThrows(IllegalStateException.class, () -> new UpdaterLocator().scanMods());
    }

    @Test
    void aProductionLaunchUpdatesFromTheReleaseServerOverHttps() throws IOException {
        Path releases = Files.createDirectories(game.resolve("releases/thaumcraft/1.0.5"));
        Files.write(releases.resolve("thaumcraft-1.0.5.jar"), Jars.mod("thaumcraft", "1.0.5", ""));
        Files.write(game.resolve("mods/thaumcraft-1.0.0.jar"), Jars.mod("thaumcraft", "1.0.0", ""));
        // The server listens on the same port as ReleaseApi.PUBLIC_SERVER, and finally stops it
        // even if the launch throws, freeing that fixed port.
        HttpServer server = ReleaseServer.start(game.resolve("releases"), ReleaseApi.PUBLIC_SERVER.getPort());
        try {
            launch("forgeclient");
        } finally {
            server.stop(0);
        }
        assertTrue(log.contains("[ThaumcraftUpdater] EARLY_UPDATE_COMPLETE: Updated 1 mod(s); Forge will load the replacements in this launch"), log.toString());
        assertTrue(Files.isRegularFile(game.resolve("mods/thaumcraft-1.0.5.jar")));
    }

    @Test
    void launchGuards() throws IOException, InterruptedException {
        // A development target only logs the skip and never creates the config directory.
        launch("forgeclientuserdev");
        assertEquals(List.of("[ThaumcraftUpdater] Skipping updates for development/non-production launch target: forgeclientuserdev"), log);
        assertFalse(Files.exists(game.resolve("config")));
        // The in-process forgeserver launch is expected to keep the directory locked, so the child
        // with matching versions stops on the lock. The child named for Forge 48 stops on the
        // version requirement.
        launch("forgeserver");
        assertTrue(launchProcess("fmlloader-1.20.1-47.2.0.jar").contains("Launch stopped: Another process is updating this game directory"));
        assertTrue(launchProcess("fmlloader-1.20.1-48.0.0.jar").contains("Launch stopped: ThaumcraftUpdater requires Minecraft 1.20.1 / Forge 47"));
    }
}
