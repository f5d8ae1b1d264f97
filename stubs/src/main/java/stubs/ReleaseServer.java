// Stand-in for the release server: serves a folder laid out <modid>/<version>/<filename>.jar through
// the API that ReleaseApi reads, over HTTPS with the key in javax.net.ssl.keyStore. Start: ReleaseServer
// RELEASES_FOLDER PORT.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.StringJoiner;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;

public final class ReleaseServer {
    private static final String DOWNLOADS = "/download/files/releases/";
    private static final Comparator<Path> NUMERIC = Comparator.comparing(
            version -> Arrays.stream(version.getFileName().toString().split("\\.")).map(BigInteger::new).toList(),
            (List<BigInteger> left, List<BigInteger> right) -> {
                for (int i = 0; i < Math.min(left.size(), right.size()); i++) {
                    int compared = left.get(i).compareTo(right.get(i));
                    if (compared != 0) {
                        return compared;
                    }
                }
                return left.size() - right.size();
            });

    private ReleaseServer() {
    }

    public static void main(String[] args) throws IOException {
        start(Path.of(args[0]), Integer.parseInt(args[1]));
    }

    /** Listens on the loopback address; a port of 0 takes a free one. */
    public static HttpServer start(Path releases, int port) throws IOException {
        Path root = releases.toAbsolutePath().normalize();
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        try {
            server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        server.createContext("/", exchange -> {
            try (exchange) {
                answer(root, exchange);
            }
        });
        server.start();
        return server;
    }

    private static void answer(Path root, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean get = exchange.getRequestMethod().equals("GET");
        byte[] body = null;
        if (get && path.equals("/api/v2/mods")) {
            body = index(root).getBytes(StandardCharsets.UTF_8);
        } else if (get && path.startsWith(DOWNLOADS)) {
            Path file = root.resolve(path.substring(DOWNLOADS.length())).normalize();
            if (file.startsWith(root) && file.getNameCount() == root.getNameCount() + 3 && Files.isRegularFile(file)) {
                body = Files.readAllBytes(file);
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    private static String index(Path root) throws IOException {
        StringJoiner mods = new StringJoiner(",", "{\"schema\": 2, \"mods\": [", "]}");
        for (Path mod : list(root)) {
            List<Path> versions = list(mod).stream().filter(v -> v.getFileName().toString().matches("\\d+(\\.\\d+){2,3}")).toList();
            String modid = mod.getFileName().toString();
            mods.add("{\"modid\": \"" + modid + "\", \"latest_stable\": " + latest(modid, versions, 3)
                    + ", \"latest_testing\": " + latest(modid, versions, 4) + "}");
        }
        return mods.toString();
    }

    private static String latest(String modid, List<Path> versions, int parts) throws IOException {
        Path version = versions.stream().filter(v -> v.getFileName().toString().split("\\.").length == parts)
                .max(NUMERIC).orElse(null);
        Path file = null;
        if (version != null) {
            try (Stream<Path> files = Files.list(version)) {
                file = files.filter(f -> f.toString().endsWith(".jar")).sorted().findFirst().orElse(null);
            }
        }
        if (file == null) {
            return "null";
        }
        byte[] bytes = Files.readAllBytes(file);
        String name = version.getFileName() + "", filename = file.getFileName() + "";
        return String.format("{\"modid\": \"%s\", \"version\": \"%s\", \"channel\": \"%s\", \"filename\": \"%s\", "
                        + "\"sha256\": \"%s\", \"size\": %d, \"url\": \"%s%s/%s/%s\"}",
                modid, name, parts == 3 ? "stable" : "testing", filename, sha256(bytes), bytes.length,
                DOWNLOADS, modid, name, filename);
    }

    private static List<Path> list(Path folder) throws IOException {
        try (Stream<Path> entries = Files.list(folder)) {
            return entries.filter(Files::isDirectory).sorted().toList();
        }
    }

    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
