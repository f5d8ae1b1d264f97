/*
 * Extracts the updater's bundled marker jar from the classpath into the game directory's
 * .thaumcraftupdater/loader folder and offers that one file to Forge as a mod candidate. It reads
 * UpdaterService.gameDirectory, so UpdaterService.initialize must run first. Any I/O failure
 * becomes an IllegalStateException that stops mod discovery.
 */
package dev.tc4.updater.bootstrap;

import dev.tc4.updater.FilesSupport;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraftforge.fml.loading.moddiscovery.AbstractJarFileModLocator;

public final class UpdaterLocator extends AbstractJarFileModLocator {
    @Override public String name() { return "ThaumcraftUpdater metadata"; }
    @Override public void initArguments(Map<String, ?> arguments) {}

    @Override public Stream<Path> scanCandidates() {
        try (InputStream in = UpdaterLocator.class.getResourceAsStream("/META-INF/thaumcraftupdater/thaumcraftupdater-marker.jar")) {
            if (in == null) throw new IOException("Missing bundled updater marker");
            // At most 1024 * 1024 = 1,048,576 bytes of the resource are read into memory, and
            // those bytes are both hashed and written out.
            byte[] bytes = FilesSupport.readBounded(in, 1024 * 1024);
            Path directory = UpdaterService.gameDirectory.resolve(".thaumcraftupdater/loader");
            // A symlinked loader folder is rejected so the marker is not written wherever the link
            // points.
            if (Files.isSymbolicLink(directory)) throw new IOException("Symlinked marker directory");
            Files.createDirectories(directory);
            // The extracted marker jar is named after its content hash, so an existing copy is reused only if it still matches.
            String checksum = FilesSupport.sha256(bytes);
            Path marker = directory.resolve(checksum + ".jar");
            if (Files.exists(marker)) {
                FilesSupport.regularFile(marker);
                // An existing copy is rehashed from disk, and a mismatch aborts rather than
                // overwriting it.
                if (!FilesSupport.sha256(marker).equals(checksum)) throw new IOException("Updater marker checksum mismatch");
            } else {
                FilesSupport.writeAtomic(marker, bytes);
            }
            return Stream.of(marker);
        } catch (IOException error) {
            throw new IllegalStateException("Cannot register ThaumcraftUpdater metadata", error);
        }
    }
}
