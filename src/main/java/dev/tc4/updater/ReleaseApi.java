/*
 * Talks to the release server. latest fetches the mod index and picks the newest acceptable
 * release for each managed mod. download writes one release's JAR to a new file and verifies its
 * size and SHA-256. Both go through transfer, which follows redirects by hand, refuses any URI
 * whose scheme, host or port differs from the configured server, and stops at a byte cap or time
 * budget. release checks each index entry's identity, channel, hash, size and download path before
 * use, and malformed JSON is reported as IOException.
 */
package dev.tc4.updater;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class ReleaseApi {

    public static final URI PUBLIC_SERVER = URI.create("https://releases.example:42003/");
    /**
     * Largest accepted release, 128 MiB. Index entries that declare more are rejected before any
     * download starts.
     */
    private static final long MAX_JAR = 128L * 1024L * 1024L;

    private final URI server;
    /**
     * Used as the per-read socket timeout and, capped at 5 seconds, as the connect timeout. The
     * overall time limit is the budget passed to transfer.
     */
    private final int timeoutMillis;

    /**
     * sha256 is stored in lowercase. url is absolute and has already been checked against the
     * server origin and the mod's download folder.
     */
    public record Release(
            String modid,
            String version,
            String filename,
            String sha256,
            long size,
            URI url
    ) {
    }

    public ReleaseApi(URI server) {
        this(server, 10_000);
    }

    /**
     * Lets code in this package choose the socket timeout; the public constructor uses 10 seconds.
     */
    ReleaseApi(URI server, int timeoutMillis) {
        this.server = server;
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * Downloads the index, at most 4 MiB within 20 seconds, and returns releases keyed by mod ID
     * in index order. Mods that are not in MANAGED, that are in EXCLUDED, or that have
     * deployment_allowed set to false are left out, as are mods with no release on the considered
     * channels.
     */
    public Map<String, Release> latest(boolean includeUnstable) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        transfer(server.resolve("/api/v2/mods"), output, 4L * 1024L * 1024L, Duration.ofSeconds(20));

        JsonObject root;
        try {
            root = JsonParser.parseString(output.toString(StandardCharsets.UTF_8)).getAsJsonObject();
            // A missing field yields null and a NullPointerException, which the catch turns into
            // the malformed-response error along with other JSON type errors.
            if (root.get("schema").getAsInt() != 2) {
                throw new IOException("Unsupported release API schema");
            }
            Map<String, Release> result = new LinkedHashMap<>();
            Set<String> seen = new HashSet<>();
            JsonArray mods = root.getAsJsonArray("mods");
            for (JsonElement element : mods) {
                JsonObject mod = element.getAsJsonObject();
                String modid = mod.get("modid").getAsString();
                // The duplicate check runs before filtering, so a repeated ID fails the whole
                // response even when that mod would be skipped.
                if (!seen.add(modid)) {
                    throw new IOException("Duplicate API mod ID: " + modid);
                }
                if (!UpdateEngine.MANAGED.contains(modid)
                        || UpdateEngine.EXCLUDED.contains(modid)
                        || mod.has("deployment_allowed") && !mod.get("deployment_allowed").getAsBoolean()) {
                    continue;
                }

                Release stable = release(mod.get("latest_stable"), modid, true);
                Release testing = includeUnstable ? release(mod.get("latest_testing"), modid, false) : null;
                Release best = stable;
                // Testing wins only when it was requested and its version compares higher than
                // stable. Otherwise stable is kept, and a mod with neither release is left out of
                // the result.
                if (testing != null && (stable == null || Version.parse(testing.version).compareTo(Version.parse(stable.version)) > 0)) {
                    best = testing;
                }
                if (best != null) {
                    result.put(modid, best);
                }
            }
            return result;
        } catch (RuntimeException e) {
            throw new IOException("Malformed release API response", e);
        }
    }

    /**
     * Returns null for an absent or JSON-null entry. Any failed check throws, so one bad entry
     * rejects the whole index rather than just that mod.
     */
    private Release release(JsonElement value, String expectedMod, boolean stable) throws IOException {
        if (value == null || value.isJsonNull()) {
            return null;
        }
        JsonObject object = value.getAsJsonObject();
        String version = object.get("version").getAsString();
        // The entry must name the same mod, its version's stable flag must match the slot it was
        // listed in, and its channel field must agree.
        if (!expectedMod.equals(object.get("modid").getAsString())
                || Version.parse(version).stable() != stable
                || !(stable ? "stable" : "testing").equals(object.get("channel").getAsString())) {
            throw new IOException("Release identity/channel mismatch: " + expectedMod);
        }
        // The file name must also be the last path segment of the download URL.
        String filename = FilesSupport.filename(object.get("filename").getAsString());
        String sha = object.get("sha256").getAsString();
        // longValueExact throws ArithmeticException for a fractional or out-of-range size, which
        // becomes the malformed-response error.
        long size = object.get("size").getAsBigDecimal().longValueExact();
        // The hash must be 64 hex characters, that is 256 bits.
        if (!sha.matches("[a-fA-F0-9]{64}") || size <= 0L || size > MAX_JAR) {
            throw new IOException("Invalid release hash/size");
        }
        // Relative URLs resolve against the server URI. The result must keep the server's origin
        // and be unchanged by normalize, so it can hold no . or .. segments. It must also sit
        // under /download/files/releases/<modid>/ and end in /<filename>.
        URI url = server.resolve(object.get("url").getAsString());
        requireOrigin(url);
        if (!url.normalize().equals(url)
                || !url.getPath().startsWith("/download/files/releases/" + expectedMod + "/")
                || !url.getPath().endsWith("/" + filename)) {
            throw new IOException("Invalid release download path");
        }
        return new Release(expectedMod, version, filename, sha.toLowerCase(Locale.ROOT), size, url);
    }

    /**
     * CREATE_NEW fails if the destination exists, so an existing file is never overwritten. The
     * byte count must equal the declared size exactly, and transfer already stops above it. The
     * hash is read only after the stream is closed, and then the file is forced to disk. A failed
     * download leaves its partial file for the caller to remove.
     */
    public void download(Release release, Path destination) throws IOException {
        try (OutputStream output = Files.newOutputStream(destination, StandardOpenOption.CREATE_NEW)) {
            long bytes = transfer(release.url, output, release.size, Duration.ofSeconds(90));
            if (bytes != release.size) {
                throw new IOException("Truncated download for " + release.modid);
            }
        }
        if (!FilesSupport.sha256(destination).equals(release.sha256)) {
            throw new IOException("SHA-256 mismatch for " + release.modid);
        }
        try (FileChannel channel = FileChannel.open(destination, StandardOpenOption.WRITE)) {
            channel.force(true);
        }
    }

    /**
     * getPort returns -1 for a URI with no explicit port, so a URI that writes out the default
     * port does not match one that omits it. User info and fragments are refused outright.
     */
    private void requireOrigin(URI url) throws IOException {
        if (!Objects.equals(server.getScheme(), url.getScheme())
                || !Objects.equals(server.getHost(), url.getHost())
                || server.getPort() != url.getPort()
                || url.getRawUserInfo() != null
                || url.getFragment() != null) {
            throw new IOException("Refusing download outside the release server: " + url);
        }
    }

    /**
     * Makes at most 4 requests, so up to 3 redirects are followed. The deadline spans all hops but
     * is checked only after each buffer read, so a stalled read is bounded by the read timeout
     * instead. Returns the number of bytes written to target.
     */
    private long transfer(URI start, OutputStream target, long maxBytes, Duration budget) throws IOException {
        URI uri = start;
        long deadline = System.nanoTime() + budget.toNanos();
        for (int redirect = 0; redirect < 4; redirect++) {
            requireOrigin(uri);
            HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
            connection.setConnectTimeout(Math.min(timeoutMillis, 5_000));
            connection.setReadTimeout(timeoutMillis);
            // Redirects are handled in this loop so that every hop passes requireOrigin before it
            // is contacted.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("User-Agent", "ThaumcraftUpdater/0.2.1");
            // Asking for identity encoding makes the byte count and hash apply to the file itself
            // rather than a compressed form.
            connection.setRequestProperty("Accept-Encoding", "identity");
            try {
                int status = connection.getResponseCode();
                if (status == HttpURLConnection.HTTP_MOVED_PERM
                        || status == HttpURLConnection.HTTP_MOVED_TEMP
                        || status == HttpURLConnection.HTTP_SEE_OTHER
                        || status == 307 || status == 308) {
                    String location = connection.getHeaderField("Location");
                    if (location == null) {
                        throw new IOException("Redirect without Location");
                    }
                    // A relative Location resolves against the current hop's URI.
                    uri = uri.resolve(location);
                    continue;
                }
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Release server returned HTTP " + status);
                }
                // getContentLengthLong is -1 when no length header is sent, which passes here; the
                // read loop still enforces the cap.
                if (connection.getContentLengthLong() > maxBytes) {
                    throw new IOException("Response exceeds expected size");
                }
                long total = 0;
                try (InputStream input = connection.getInputStream()) {
                    byte[] buffer = new byte[64 * 1024];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        total += count;
                        // The cap is checked before writing, so at most maxBytes bytes ever reach
                        // target.
                        if (total > maxBytes || System.nanoTime() > deadline) {
                            throw new IOException("Download size/time limit exceeded");
                        }
                        target.write(buffer, 0, count);
                    }
                }
                return total;
            } finally {
                // Runs for every hop, including redirects and failed statuses.
                connection.disconnect();
            }
        }
        throw new IOException("Too many release server redirects");
    }
}
