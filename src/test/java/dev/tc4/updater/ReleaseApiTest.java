/*
 * Starts a JDK HttpServer on a free loopback port for each test and points a ReleaseApi at it.
 * Paths under /download/ always answer "hello"; every other path answers whatever JSON the test
 * last stored in answer, so each test sets answer before calling latest. The JSON helpers build a
 * schema-2 mods list in which every release claims filename t.jar, size 5 and the hash of "hello".
 * A valid entry is therefore consistent, and a fault is injected by replacing one substring.
 */
package dev.tc4.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs ReleaseApi against a server that gives a fixed answer and downloads "hello". */
class ReleaseApiTest {
    /**
     * Lowercase hex of the 5 bytes of "hello", matching size 5 in the release JSON.
     */
    private static final String HELLO_SHA = FilesSupport.sha256("hello".getBytes(StandardCharsets.UTF_8));
    private HttpServer server;
    private String base;
    private ReleaseApi api;
    /**
     * Volatile because the server's handler thread reads it while the test thread writes it.
     */
    private volatile String answer;

    @BeforeEach
    void start() throws IOException {
        // Port 0 lets the system choose a free port, which is read back below to build base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Only the path prefix picks the body; method and query are ignored.
            byte[] body = (exchange.getRequestURI().getPath().startsWith("/download/") ? "hello" : answer)
                    .getBytes(StandardCharsets.UTF_8);
            // The exact body length is declared, so the client receives a fixed-length response.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        api = new ReleaseApi(URI.create(base + "/"));
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    private static String release(String modid, String version, String channel) {
        return "{\"modid\": \"" + modid + "\", \"version\": \"" + version + "\", \"channel\": \"" + channel
                + "\", \"filename\": \"t.jar\", \"sha256\": \"" + HELLO_SHA.toUpperCase() + "\", \"size\": 5, "
                + "\"url\": \"/download/files/releases/" + modid + "/" + version + "/t.jar\"}";
    }

    private static String mods(String... entries) {
        return "{\"schema\": 2, \"mods\": [" + String.join(", ", entries) + "]}";
    }

    private static String mod(String modid, String stable, String testing) {
        return "{\"modid\": \"" + modid + "\", \"latest_stable\": " + stable + ", \"latest_testing\": " + testing + "}";
    }

    @Test
    void leavesOutUnmanagedExcludedAndUndeployableMods() throws IOException {
        // Only thaumcraft is expected back. somemod and thaumcraftupdater are left out of the
        // result, and automagy is dropped with deployment_allowed set to false.
        answer = mods(mod("somemod", release("somemod", "1.0.0", "stable"), "null"),
                mod("thaumcraftupdater", release("thaumcraftupdater", "1.0.0", "stable"), "null"),
                "{\"modid\": \"automagy\", \"deployment_allowed\": false, \"latest_stable\": " + release("automagy", "1.0.0", "stable") + "}",
                mod("thaumcraft", release("thaumcraft", "1.0.0", "stable"), "null"));
        assertEquals(Map.of("thaumcraft", new ReleaseApi.Release("thaumcraft", "1.0.0", "t.jar", HELLO_SHA, 5,
                URI.create(base + "/download/files/releases/thaumcraft/1.0.0/t.jar"))),
                api.latest(true));
    }

    @Test
    void aTestingReleaseWinsOnlyWhenIncludedAndNewer() throws IOException {
        answer = mods(mod("thaumcraft", release("thaumcraft", "1.0.0", "stable"), release("thaumcraft", "1.0.0.1", "testing")),
                mod("automagy", release("automagy", "1.0.1", "stable"), release("automagy", "1.0.0.1", "testing")));
        assertEquals("1.0.0.1", api.latest(true).get("thaumcraft").version());
        assertEquals("1.0.0", api.latest(false).get("thaumcraft").version());
        assertEquals("1.0.1", api.latest(true).get("automagy").version());
    }

    @Test
    void refusesAnswersThatDoNotHold() {
        String good = mods(mod("thaumcraft", release("thaumcraft", "1.0.0", "stable"), "null"));
        String[][] faults = {
                {"\"schema\": 2", "\"schema\": 3", "Unsupported release API schema"},
                {"\"channel\": \"stable\"", "\"channel\": \"testing\"", "Release identity/channel mismatch: thaumcraft"},
                {"\"modid\": \"thaumcraft\", \"version\"", "\"modid\": \"automagy\", \"version\"", "Release identity/channel mismatch: thaumcraft"},
                {"\"version\": \"1.0.0\"", "\"version\": \"1.0.0.1\"", "Release identity/channel mismatch: thaumcraft"},
                {"\"filename\": \"t.jar\"", "\"filename\": \"../t.jar\"", "Unsafe mod file name: ../t.jar"},
                {"\"filename\": \"t.jar\"", "\"filename\": \"t.zip\"", "Unsafe mod file name: t.zip"},
                {HELLO_SHA.toUpperCase(), "g".repeat(64), "Invalid release hash/size"},
                {"\"size\": 5", "\"size\": 0", "Invalid release hash/size"},
                {"\"url\": \"/", "\"url\": \"http://elsewhere.example/", "Refusing download outside the release server"},
                {"1.0.0/t.jar\"", "1.0.0/u.jar\"", "Invalid release download path"},
                {"releases/thaumcraft/", "releases/automagy/", "Invalid release download path"},
                {"\"mods\": [", "\"mods\": 1, \"x\": [", "Malformed release API response"}};
        for (String[] fault : faults) {
            // Guards the table: if a search string stopped matching, replace would change nothing
            // and the row would silently test the good answer.
            assertTrue(good.contains(fault[0]), fault[0]);
            answer = good.replace(fault[0], fault[1]);
            // latest(false) suffices because every fault sits in the stable release.
            String message = assertThrows(IOException.class, () -> api.latest(false), fault[1]).getMessage();
            assertTrue(message.startsWith(fault[2]), message);
        }
    }

    @Test
    void downloadRefusesAWrongHashOrAShortBody(@TempDir Path directory) {
        // The /download/ prefix makes the server return "hello", 5 bytes.
        URI url = URI.create(base + "/download/t.jar");
        // The size is right but the hash is 64 zeros, so only the digest check can fail.
        assertEquals("SHA-256 mismatch for thaumcraft", assertThrows(IOException.class, () -> api.download(
                new ReleaseApi.Release("thaumcraft", "1.0.0", "t.jar", "0".repeat(64), 5, url), directory.resolve("a.jar"))).getMessage());
        // The hash is right but the declared size is 6 against 5 bytes received, and truncation is
        // expected to be reported instead of a hash mismatch.
        assertEquals("Truncated download for thaumcraft", assertThrows(IOException.class, () -> api.download(
                new ReleaseApi.Release("thaumcraft", "1.0.0", "t.jar", HELLO_SHA, 6, url), directory.resolve("b.jar"))).getMessage());
    }
}
