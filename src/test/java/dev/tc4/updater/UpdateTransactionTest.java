/*
 * Exercises UpdateTransaction commit and recovery in a temporary game directory. prepare writes
 * old a.jar and b.jar, stages new contents as batch entries 0 and 1, and describes a rename of
 * a.jar to a2.jar and an in-place replacement of b.jar, with old and new hashes. The injected
 * mover counts calls in moves and fails at the third call, either with an IOException that commit
 * handles or with an Error that escapes like a killed process. The Error case leaves the batch
 * journal for recover or start to find.
 */
package dev.tc4.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Commits a.jar -> a2.jar and b.jar -> b.jar, failing or crashing at the third move. */
class UpdateTransactionTest {
    @TempDir
    Path game;
    /**
     * Set by prepare and read by the tests to find the journal files in the batch.
     */
    private Path batch;
    /**
     * Never reset, so each test relies on JUnit's fresh instance per method to start at 0.
     */
    private int moves;

    private List<UpdateTransaction.Entry> prepare(UpdateTransaction transaction) throws IOException {
        Path mods = Files.createDirectories(game.resolve("mods"));
        Files.writeString(mods.resolve("a.jar"), "old a");
        Files.writeString(mods.resolve("b.jar"), "old b");
        batch = transaction.newBatch();
        Files.writeString(UpdateTransaction.staged(batch, 0), "new a");
        Files.writeString(UpdateTransaction.staged(batch, 1), "new b");
        return List.of(new UpdateTransaction.Entry("a.jar", "a2.jar", hash("old a"), hash("new a")),
                new UpdateTransaction.Entry("b.jar", "b.jar", hash("old b"), hash("new b")));
    }

    private static String hash(String content) {
        // getBytes uses the platform charset, but these contents are ASCII, so the hash does not
        // depend on it.
        return FilesSupport.sha256(content.getBytes());
    }

    private UpdateTransaction failingAtThirdMove(boolean crash) {
        return new UpdateTransaction(game, (from, to) -> {
            // The pre-increment means the first two moves succeed and only the third fails. The
            // Error is not an IOException, so it escapes commit like a crash.
            if (++moves == 3 && crash) {
                throw new Error("launch killed");
            }
            if (moves == 3) {
                throw new IOException("disk full");
            }
            Files.move(from, to);
        });
    }

    private String content(String name) throws IOException {
        return Files.readString(game.resolve("mods").resolve(name));
    }

    @Test
    void aFailedMoveIsRolledBack() throws IOException {
        UpdateTransaction transaction = failingAtThirdMove(false);
        List<UpdateTransaction.Entry> entries = prepare(transaction);
        assertEquals("Update rolled back; original mods restored",
                assertThrows(IOException.class, () -> transaction.commit(batch, entries)).getMessage());
        // Both originals are back and no a2.jar is left, so the moves made before the failure were
        // undone.
        assertEquals(List.of("old a", "old b"), List.of(content("a.jar"), content("b.jar")));
        assertFalse(Files.exists(game.resolve("mods/a2.jar")));
        // A rolled-back.json file in the batch records the outcome.
        assertTrue(Files.exists(batch.resolve("rolled-back.json")));
    }

    @Test
    void aJournalLeftByAnInterruptedLaunchIsRecoveredOrBlocksTheLaunch() throws IOException {
        UpdateTransaction crashing = failingAtThirdMove(true);
        List<UpdateTransaction.Entry> entries = prepare(crashing);
        assertThrows(Error.class, () -> crashing.commit(batch, entries));
        // The edit makes b.jar match neither hash recorded for it, so start must block the launch
        // and not choose a state.
        Files.writeString(game.resolve("mods/b.jar"), "edited");
        // The null ReleaseApi is never reached, because start stops at the leftover journal.
        UpdateEngine engine = new UpdateEngine(null, message -> { });
        UpdateEngine.Context context = new UpdateEngine.Context("1.20.1", "47.2.0", "CLIENT");
        assertThrows(UpdateTransaction.StartupBlocked.class, () -> engine.start(game, context));
        // Restoring the old content lets recover match the recorded hashes and roll back.
        Files.writeString(game.resolve("mods/b.jar"), "old b");
        new UpdateTransaction(game).recover();
        assertEquals(List.of("old a", "old b"), List.of(content("a.jar"), content("b.jar")));
        assertFalse(Files.exists(game.resolve("mods/a2.jar")));
        assertTrue(Files.exists(batch.resolve("rolled-back.json")));

        UpdateTransaction transaction = new UpdateTransaction(game);
        List<UpdateTransaction.Entry> next = prepare(transaction);
        // A non-empty directory named committed.json makes writing the committed marker fail.
        // commit still returns and leaves active.json in .thaumcraftupdater.
        Files.createDirectories(batch.resolve("committed.json/busy"));
        transaction.commit(batch, next);
        assertTrue(Files.exists(game.resolve(".thaumcraftupdater/active.json")));
        // Removing the obstacle lets recover finish the committed batch: active.json is cleared,
        // committed.json becomes a file, and the new contents stay.
        Files.delete(batch.resolve("committed.json/busy"));
        Files.delete(batch.resolve("committed.json"));
        new UpdateTransaction(game).recover();
        assertFalse(Files.exists(game.resolve(".thaumcraftupdater/active.json")));
        assertTrue(Files.isRegularFile(batch.resolve("committed.json")));
        assertEquals(List.of("new a", "new b"), List.of(content("a2.jar"), content("b.jar")));
    }
}
