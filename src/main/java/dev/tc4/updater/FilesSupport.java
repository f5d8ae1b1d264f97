/*
 * Provides static helpers for the updater's file I/O: a stream read with a hard byte cap, a check
 * on mod jar file names, lowercase-hex SHA-256 of a file or a byte array, a regular-file check
 * that does not follow links, and replacing a file by writing a temporary copy and renaming it.
 * The methods share no state. Each hash call gets a fresh MessageDigest from the private digest
 * helper, so concurrent calls never share digest state.
 */
package dev.tc4.updater;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;

/**
 * File helpers shared by the updater: bounded reads, safe jar names, SHA-256 and atomic writes.
 */
public final class FilesSupport {
    private FilesSupport() {
    }

    /**
     * Reads one byte past the limit so that too much data can be told apart from exactly limit
     * bytes. With limit 1048576, a 1048576-byte stream comes back whole, while a 1048577-byte
     * stream throws. An empty stream returns an empty array. limit must stay below
     * Integer.MAX_VALUE, because limit + 1 would become a negative count.
     */
    public static byte[] readBounded(InputStream in, int limit) throws IOException {
        byte[] bytes = in.readNBytes(limit + 1);
        if (bytes.length > limit) {
            throw new IOException("Data exceeds " + limit + " bytes");
        }
        return bytes;
    }

    /**
     * Accepts one path segment that stays in mods and that the updater's *.jar scan finds again.
     */
    public static String filename(String name) throws IOException {
        // The regex needs at least one character and rejects slash, backslash and every control
        // character, so the name is one non-empty segment. For example, "../t.jar" fails on the
        // slash. The suffix test ignores case, so "A.JAR" passes and "t.zip" fails.
        if (name == null || !name.matches("[^/\\\\\\p{Cc}]+")
                || !name.toLowerCase(Locale.ROOT).endsWith(".jar")) {
            throw new IOException("Unsafe mod file name: " + name);
        }
        return name;
    }

    public static String sha256(Path file) throws IOException {
        MessageDigest digest = digest();
        // DigestInputStream feeds every byte it reads into digest, and draining into the null
        // stream hashes the whole file without holding it in memory. The file is closed even when
        // reading fails.
        try (InputStream in = new DigestInputStream(Files.newInputStream(file), digest)) {
            in.transferTo(OutputStream.nullOutputStream());
        }
        // The 32-byte digest becomes 64 lowercase hex characters.
        return HexFormat.of().formatHex(digest.digest());
    }

    public static String sha256(byte[] bytes) {
        return HexFormat.of().formatHex(digest().digest(bytes));
    }

    public static void regularFile(Path path) throws IOException {
        // With NOFOLLOW_LINKS, a symbolic link fails even when it points at a regular file. A
        // missing path fails too.
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Not a regular file: " + path);
        }
    }

    /**
     * Writes a forced temporary file beside the target and renames it over the target, so readers
     * see the old or the new content, never a part.
     */
    public static void writeAtomic(Path target, byte[] bytes) throws IOException {
        // The temporary file is created in the target's own directory, because an atomic rename
        // generally needs source and target on the same file store. Its name begins with the
        // target's name and ends in .tmp.
        Path temporary = Files.createTempFile(target.getParent(), target.getFileName().toString(), ".tmp");
        try {
            try (FileChannel channel = FileChannel.open(temporary, StandardOpenOption.WRITE)) {
                // One write call may leave bytes in the buffer, so the loop repeats until none
                // remain.
                for (ByteBuffer buffer = ByteBuffer.wrap(bytes); buffer.hasRemaining(); ) {
                    channel.write(buffer);
                }
                // Forcing content and metadata to the device before the rename means the renamed
                // file never refers to unwritten data.
                channel.force(true);
            }
            // REPLACE_EXISTING lets the rename overwrite the old target. ATOMIC_MOVE makes the
            // call throw where the file system cannot rename atomically, instead of falling back
            // to a copy.
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temporary path is gone and this does nothing. After any
            // failure it removes the leftover temporary file.
            Files.deleteIfExists(temporary);
        }
    }

    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this wraps a checked exception that is
            // not expected to occur.
            throw new IllegalStateException(e);
        }
    }
}
