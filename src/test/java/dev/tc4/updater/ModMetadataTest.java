/*
 * Writes generated jars to a temporary mod.jar and checks what ModMetadata.read reports: mod IDs
 * with versions, dependency entries, whether the jar registers an early service, and mods embedded
 * through META-INF/jarjar. It also checks three refusals, each an IOException: a duplicate mod ID,
 * an unresolved version placeholder, and a mods.toml over 1048576 bytes.
 */
package dev.tc4.updater;

import static dev.tc4.updater.Jars.dependency;
import static dev.tc4.updater.Jars.jar;
import static dev.tc4.updater.Jars.mod;
import static dev.tc4.updater.Jars.toml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModMetadataTest {
    @TempDir
    Path directory;

    private ModMetadata read(byte[] jar) throws IOException {
        // Every call writes the same mod.jar, and Files.write truncates by default, so earlier
        // content never lingers.
        return ModMetadata.read(Files.write(directory.resolve("mod.jar"), jar));
    }

    @Test
    void readsModsDependenciesAndTheManifestVersion() throws IOException {
        // The mods.toml version is a placeholder, so the expected 1.0.2 can only come from the
        // manifest's Implementation-Version.
        ModMetadata metadata = read(jar("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nImplementation-Version: 1.0.2\n",
                "META-INF/mods.toml", toml("thaumcraft", "${file.jarVersion}", dependency("thaumcraft", "forge", "[47,)", "BOTH"))));
        assertEquals(Map.of("thaumcraft", "1.0.2"), metadata.mods());
        assertEquals(List.of(new ModMetadata.Dependency("thaumcraft", "forge", true, "[47,)", "BOTH")), metadata.dependencies());
        assertFalse(metadata.earlyService());
    }

    @Test
    void readsEarlyServicesAndJarInJarMods() throws IOException {
        // A services file for IModLocator is expected to mark the jar as an early service. The jar
        // has no mods.toml of its own, so mods() is empty. The nested jar listed in metadata.json
        // supplies embeddedMods.
        ModMetadata metadata = read(jar("META-INF/services/net.minecraftforge.forgespi.locating.IModLocator", "a.Locator\n",
                "META-INF/jarjar/metadata.json", "{\"jars\": [{\"path\": \"META-INF/jarjar/baubles.jar\"}]}",
                "META-INF/jarjar/baubles.jar", mod("baubles", "1.5.0", "")));
        assertTrue(metadata.earlyService());
        assertEquals(Map.of(), metadata.mods());
        assertEquals(Map.of("baubles", "1.5.0"), metadata.embeddedMods());
    }

    @Test
    void refusesDuplicateUnresolvedAndOversizedMetadata() {
        String twice = toml("thaumcraft", "1.0.0", "[[mods]]\nmodId=\"thaumcraft\"\nversion=\"1.0.1\"\n");
        assertEquals("Duplicate mod ID thaumcraft",
                assertThrows(IOException.class, () -> read(jar("META-INF/mods.toml", twice))).getMessage());
        // With no manifest in the jar, the placeholder has nothing to resolve to, so read is
        // expected to refuse it.
        assertTrue(assertThrows(IOException.class, () -> read(mod("thaumcraft", "${file.jarVersion}", "")))
                .getMessage().startsWith("Unresolved mod identity"));
        // The comment alone is 1024 * 1024 + 1 bytes, so the whole mods.toml exceeds 1048576. The
        // expected message has the wording of FilesSupport.readBounded.
        String oversized = toml("thaumcraft", "1.0.0", "#" + "x".repeat(1024 * 1024));
        assertEquals("Data exceeds 1048576 bytes",
                assertThrows(IOException.class, () -> read(jar("META-INF/mods.toml", oversized))).getMessage());
    }
}
