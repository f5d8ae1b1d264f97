/*
 * Checks how UpdaterConfig.read treats config/thaumcraftupdater.toml. A missing file is created
 * with both settings false. A file holding only includeUnstable gets allowMajorUpdates = false
 * appended once, and the user's text is kept. An unknown key or a non-boolean value throws.
 * Through UpdateEngine.run, the same failure becomes a skip message and does not throw.
 */
package dev.tc4.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdaterConfigTest {
    @TempDir
    Path game;

    private Path config() {
        return game.resolve("config/thaumcraftupdater.toml");
    }

    @Test
    void createsDefaultsAndAppendsTheMajorSettingToAnOlderFile() throws IOException {
        assertEquals(new UpdaterConfig(false, false), UpdaterConfig.read(game));
        assertTrue(Files.readString(config()).contains("includeUnstable = false"));
        Files.writeString(config(), "# mine\nincludeUnstable = true\n");
        // includeUnstable is read from the user's file, and allowMajorUpdates takes the false
        // default that read appends.
        assertEquals(new UpdaterConfig(true, false), UpdaterConfig.read(game));
        String appended = Files.readString(config());
        assertTrue(appended.startsWith("# mine\nincludeUnstable = true\n") && appended.endsWith("allowMajorUpdates = false\n"), appended);
        // A second read gives the same values and must not append the setting again.
        assertEquals(new UpdaterConfig(true, false), UpdaterConfig.read(game));
    }

    @Test
    void otherContentSkipsTheUpdateWithItsMessage() throws IOException {
        Files.createDirectories(config().getParent());
        // The first content has an unknown key, the second a quoted string, the third a number
        // where a boolean is needed.
        for (String content : new String[] {"includeUnstable = true\nextra = true\n", "includeUnstable = \"yes\"\n",
                "includeUnstable = true\nallowMajorUpdates = 1\n"}) {
            Files.writeString(config(), content);
            assertThrows(IOException.class, () -> UpdaterConfig.read(game), content);
        }
        // The last invalid content is still on disk. The null ReleaseApi is never reached, because
        // reading the config fails first.
        var result = new UpdateEngine(null, message -> { }).run(game, new UpdateEngine.Context("1.20.1", "47.2.0", "CLIENT"));
        assertTrue(result.message().startsWith("Update skipped; original mods retained: Expected includeUnstable"), result.message());
    }
}
