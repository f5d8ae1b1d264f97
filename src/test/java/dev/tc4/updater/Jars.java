/*
 * Builds jar bytes in memory for the tests. jar zips name and content pairs. toml renders a
 * one-mod mods.toml with dependency text appended. dependency renders one mandatory dependency
 * table. mod puts a toml result into a jar that holds only META-INF/mods.toml.
 */
package dev.tc4.updater;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Builds the jars that the tests install and release. */
public final class Jars {
    private Jars() {
    }

    /** A jar of name and content pairs; a content is a String or a byte[]. */
    static byte[] jar(Object... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Arguments are read in pairs, so an odd count fails with an index error at the last
            // name, and every name must be a String.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                // A byte[] is written unchanged, which lets one built jar be nested inside
                // another. Any other content is written as the UTF-8 bytes of its toString().
                zip.write(entries[i + 1] instanceof byte[] raw ? raw : entries[i + 1].toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    /** A mods.toml entry for one mod, followed by the given dependency tables. */
    static String toml(String modid, String version, String dependencies) {
        // The version is inserted verbatim, so a placeholder such as ${file.jarVersion} reaches
        // the reader unresolved.
        return "modLoader=\"javafml\"\nloaderVersion=\"[47,)\"\nlicense=\"MIT\"\n[[mods]]\nmodId=\"" + modid
                + "\"\nversion=\"" + version + "\"\n" + dependencies;
    }

    public static byte[] mod(String modid, String version, String dependencies) throws IOException {
        return jar("META-INF/mods.toml", toml(modid, version, dependencies));
    }

    static String dependency(String owner, String modid, String range, String side) {
        return "[[dependencies." + owner + "]]\nmodId=\"" + modid + "\"\nmandatory=true\nversionRange=\"" + range
                + "\"\nside=\"" + side + "\"\n";
    }
}
