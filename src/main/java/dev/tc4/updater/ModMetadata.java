/*
 * Reads a mod JAR's Forge metadata into an immutable record. It collects the mod IDs and versions
 * declared in META-INF/mods.toml and their dependency entries. It notes whether the JAR registers
 * any of a fixed set of early-loading services, and it lists the mods found in JARs embedded
 * through the jarjar metadata. read opens the archive and gives readContents a Contents lookup
 * over its entries. readContents then calls itself for each embedded JAR, passing a lookup over
 * that JAR's META-INF entries held in memory and one more level of depth each time.
 */
package dev.tc4.updater;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlParser;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * mods maps each declared mod ID to its resolved version. embeddedMods merges the mods of every
 * jarjar library and of their own embedded libraries, and a later library overwrites an earlier
 * one's version for the same ID. All collections are unmodifiable copies.
 */
public record ModMetadata(Path file,
                          Map<String, String> mods,
                          List<Dependency> dependencies,
                          Map<String, String> embeddedMods,
                          boolean earlyService) {

    /**
     * Byte cap for each metadata entry read from an archive, 1 MiB. Embedded JAR bodies use a
     * separate 64 MiB cap instead.
     */
    private static final int METADATA_LIMIT = 1024 * 1024;

    /**
     * A JAR that ships a META-INF/services file for any of these interfaces gets earlyService set,
     * and UpdateEngine refuses to replace such a JAR.
     */
    private static final List<String> EARLY_SERVICES = List.of(
            "cpw.mods.modlauncher.api.ITransformationService",
            "net.minecraftforge.forgespi.locating.IModLocator",
            "net.minecraftforge.forgespi.locating.IDependencyLocator",
            "net.minecraftforge.fml.loading.ImmediateWindowProvider"
    );

    /**
     * owner is the mod ID whose dependency list declared the entry. A missing mandatory flag
     * defaults to true, a missing versionRange to the empty string (which the range check treats
     * as any version), and a missing side to BOTH.
     */
    public record Dependency(String owner, String modid, boolean mandatory, String range, String side) {
    }

    /**
     * Returns an entry's bytes by name, or null when the entry is absent. The limit bounds how
     * many bytes may be returned.
     */
    @FunctionalInterface
    private interface Contents {
        byte[] read(String name, int limit) throws IOException;
    }

    /**
     * Keeps the ZipFile open for the whole parse, because the lambda reads entries lazily from it,
     * including nested JARs. Any RuntimeException from TOML, manifest or JSON parsing is wrapped
     * in an IOException naming the file, while IOExceptions pass through unchanged.
     */
    public static ModMetadata read(Path file) throws IOException {
        try (ZipFile zip = new ZipFile(file.toFile())) {
            Contents contents = (name, limit) -> {
                ZipEntry entry = zip.getEntry(name);
                if (entry == null) {
                    return null;
                }
                try (InputStream in = zip.getInputStream(entry)) {
                    return FilesSupport.readBounded(in, limit);
                }
            };
            return readContents(file, contents, 0);
        } catch (RuntimeException e) {
            throw new IOException("Invalid mod metadata in " + file.getFileName(), e);
        }
    }

    /**
     * depth counts how many jarjar levels enclose the archive being read, starting at 0 for the
     * file on disk. file is used only in messages and in the result, so nested results carry the
     * outer JAR's path.
     */
    private static ModMetadata readContents(Path file, Contents contents, int depth) throws IOException {
        Map<String, String> mods = new LinkedHashMap<>();
        List<Dependency> dependencies = new ArrayList<>();

        byte[] tomlBytes = contents.read("META-INF/mods.toml", METADATA_LIMIT);
        if (tomlBytes != null) {
            CommentedConfig config = new TomlParser().parse(new StringReader(new String(tomlBytes, StandardCharsets.UTF_8)));
            // The manifest is only needed to resolve the jarVersion placeholder. If it is absent,
            // an empty Manifest makes the placeholder resolve to null, and the identity check then
            // rejects the JAR.
            byte[] manifestBytes = contents.read("META-INF/MANIFEST.MF", METADATA_LIMIT);
            Manifest manifest = manifestBytes == null ? new Manifest()
                    : new Manifest(new ByteArrayInputStream(manifestBytes));
            List<UnmodifiableConfig> modList = config.getOrElse("mods", List.of());
            for (UnmodifiableConfig item : modList) {
                String id = item.get("modId");
                String version = item.get("version");
                if ("${file.jarVersion}".equals(version)) {
                    version = manifest.getMainAttributes().getValue("Implementation-Version");
                }
                // An ID must be a lowercase letter followed by 1 to 63 lowercase letters, digits
                // or underscores, giving a length of 2 to 64. For example, "tc" passes while "a"
                // and "Thaum" fail. A version that still contains an unexpanded ${ placeholder is
                // rejected.
                if (id == null || !id.matches("[a-z][a-z0-9_]{1,63}")
                        || version == null || version.contains("${")) {
                    throw new IOException("Unresolved mod identity in " + file);
                }
                // putIfAbsent returns the earlier version when mods.toml lists the same ID twice,
                // which rejects the JAR.
                if (mods.putIfAbsent(id, version) != null) {
                    throw new IOException("Duplicate mod ID " + id);
                }
                // Dependencies come from the dependencies.<modId> array of each declared mod, so
                // arrays keyed by IDs not in the mods list are never read.
                List<UnmodifiableConfig> requirements = config.getOrElse(List.of("dependencies", id), List.of());
                for (UnmodifiableConfig requirement : requirements) {
                    dependencies.add(new Dependency(
                            id,
                            requirement.get("modId"),
                            requirement.getOrElse("mandatory", true),
                            requirement.getOrElse("versionRange", ""),
                            requirement.getOrElse("side", "BOTH")
                    ));
                }
            }
        }

        boolean early = false;
        for (String service : EARLY_SERVICES) {
            // Only the presence of the service file counts; its contents are not inspected.
            early |= contents.read("META-INF/services/" + service, METADATA_LIMIT) != null;
        }

        Map<String, String> embedded = new LinkedHashMap<>();
        byte[] jarJar = contents.read("META-INF/jarjar/metadata.json", METADATA_LIMIT);
        if (jarJar != null) {
            // This check runs only when this level declares embedded JARs. With the outer file at
            // depth 0, nested levels 1 through 4 can be parsed, and a level-4 JAR that itself has
            // a jarjar file is rejected.
            if (depth >= 4) {
                throw new IOException("Nested JAR depth exceeds limit: " + file);
            }
            JsonArray libraries = JsonParser.parseString(new String(jarJar, StandardCharsets.UTF_8))
                    .getAsJsonObject()
                    .getAsJsonArray("jars");
            // Caps the library count at 128 per level before any library is read.
            if (libraries.size() > 128) {
                throw new IOException("Too many embedded libraries: " + file);
            }
            for (JsonElement element : libraries) {
                String path = element.getAsJsonObject().get("path").getAsString();
                // Each embedded JAR is buffered whole, up to 64 MiB, through this level's lookup.
                // Inside a nested level that lookup holds only META-INF entries, so the path must
                // lie under META-INF/ to be found.
                byte[] nested = contents.read(path, 64 * 1024 * 1024);
                if (nested == null) {
                    throw new IOException("Missing embedded library " + path);
                }
                Map<String, byte[]> nestedContents = new HashMap<>();
                int total = 0;
                // Only META-INF entries are kept, since those are the only names readContents asks
                // for. Their combined size is capped at 64 MiB; for example, two 40 MiB entries
                // fail on the second. A repeated entry name replaces the earlier bytes.
                try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(nested))) {
                    ZipEntry entry;
                    while ((entry = zip.getNextEntry()) != null) {
                        if (entry.getName().startsWith("META-INF/")) {
                            byte[] bytes = FilesSupport.readBounded(zip, 64 * 1024 * 1024);
                            total += bytes.length;
                            if (total > 64 * 1024 * 1024) {
                                throw new IOException("Embedded metadata exceeds limit");
                            }
                            nestedContents.put(entry.getName(), bytes);
                        }
                    }
                }
                // The child lookup applies the caller's limit to bytes that are already buffered,
                // and throws rather than truncating them.
                ModMetadata child = readContents(file, (name, limit) -> {
                    byte[] bytes = nestedContents.get(name);
                    if (bytes != null && bytes.length > limit) {
                        throw new IOException("Embedded entry too large");
                    }
                    return bytes;
                }, depth + 1);
                // The child's mods and its own embedded mods are flattened into one map, while the
                // child's dependencies and early-service flag are dropped.
                embedded.putAll(child.mods);
                embedded.putAll(child.embeddedMods);
            }
        }

        return new ModMetadata(
                file,
                Map.copyOf(mods),
                List.copyOf(dependencies),
                Map.copyOf(embedded),
                early
        );
    }
}
