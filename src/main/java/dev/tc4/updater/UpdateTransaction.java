/*
 * Swaps jars in the game's mods directory for staged replacements as one recoverable batch,
 * keeping its records under .thaumcraftupdater. A caller holds the Guard from lock, gets a batch
 * from newBatch, writes each new jar to staged(batch, i), then calls commit with the entries in
 * that same order. commit writes the active.json journal before moving anything. If the process
 * stops midway, recover rolls the batch back from originals/ unless the journal was already marked
 * committed. Every step compares file hashes against the entry, so a file that no longer matches
 * aborts with an exception instead of being moved or deleted.
 */
package dev.tc4.updater;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

public final class UpdateTransaction {
	private static final Gson JSON = new Gson();
	private final Path mods, state, journal;
	private final Mover mover;
	/**
	 * Moves one file. The public constructor uses an atomic move, and the package-private one lets
	 * another implementation be supplied.
	 */
	@FunctionalInterface interface Mover { void move(Path source, Path destination) throws IOException; }
	public record Entry(String original, String replacement, String oldHash, String newHash) {}
	/**
	 * committed stays false while moves may be partly done; recover rolls back only such journals
	 * and just archives committed ones.
	 */
	private record Journal(String id, boolean committed, List<Entry> entries) {}
	public static final class StartupBlocked extends RuntimeException {
		public StartupBlocked(String message, Throwable cause) { super(message, cause); }
		public StartupBlocked(String message) { super(message); }
	}
	public record Guard(FileChannel channel, java.nio.channels.FileLock lock) implements AutoCloseable {
		/**
		 * Releases the lock first; the finally still closes the channel if release throws.
		 */
		@Override public void close() throws IOException { try { lock.release(); } finally { channel.close(); } }
	}

	public UpdateTransaction(Path gameDirectory) { this(gameDirectory, (from, to) -> Files.move(from, to, StandardCopyOption.ATOMIC_MOVE)); }
	UpdateTransaction(Path gameDirectory, Mover mover) {
		// Paths are made absolute and normalized here, so a batch path from newBatch compares
		// equal to the one validate derives in commit.
		Path game = gameDirectory.toAbsolutePath().normalize(); mods = game.resolve("mods"); state = game.resolve(".thaumcraftupdater"); journal = state.resolve("active.json"); this.mover = mover;
	}

	public Guard lock() throws IOException {
		if (Files.isSymbolicLink(mods) || Files.isSymbolicLink(state)) throw new IOException("Symlinked updater/mods directories are unsupported");
		Files.createDirectories(state); Path lockFile = state.resolve("update.lock");
		if (Files.isSymbolicLink(lockFile)) throw new IOException("Symlinked updater lock"); FileChannel channel = FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
		try {
			// tryLock returns null when another process holds the lock, while
			// OverlappingFileLockException below means this JVM already holds it. Every failure
			// path closes the channel before throwing.
			var lock = channel.tryLock(); if (lock == null) throw new StartupBlocked("Another process is updating this game directory. Close that launch before retrying.");
			return new Guard(channel, lock);
		} catch (java.nio.channels.OverlappingFileLockException error) { channel.close(); throw new StartupBlocked("Another updater holds this game directory", error); } catch (RuntimeException | IOException error) { channel.close(); throw error; }
	}

	/**
	 * Creates transactions/<random UUID> with empty staged and originals folders; createDirectory
	 * fails if originals already exists.
	 */
	public Path newBatch() throws IOException {
		Path transactions = state.resolve("transactions"); if (Files.isSymbolicLink(transactions)) throw new IOException("Symlinked transaction directory");
		Path batch = transactions.resolve(UUID.randomUUID().toString());
		Files.createDirectories(batch.resolve("staged")); Files.createDirectory(batch.resolve("originals")); return batch;
	}
	/**
	 * Staged jars and backups are named by the entry's list index, so commit must receive entries
	 * in the order used when staging.
	 */
	public static Path staged(Path batch, int index) { return batch.resolve("staged/" + index + ".jar"); }
	private static Path backup(Path batch, int index) { return batch.resolve("originals/" + index + ".jar"); }

	/**
	 * Returns at once when there is no journal. Any failure while reading, validating, rolling
	 * back or archiving becomes StartupBlocked, and active.json stays for the next attempt.
	 */
	public void recover() {
		if (!Files.exists(journal, LinkOption.NOFOLLOW_LINKS)) return;
		try {
			FilesSupport.regularFile(journal); Journal saved;
			try (InputStream input = Files.newInputStream(journal)) { saved = JSON.fromJson(new String(FilesSupport.readBounded(input, 1_048_576), StandardCharsets.UTF_8), Journal.class); }
			Path batch = validate(saved); if (!saved.committed) rollback(saved, batch); archive(saved, batch);
		} catch (IOException | RuntimeException error) { throw new StartupBlocked("Cannot recover an interrupted mod update. Preserve .thaumcraftupdater and resolve the reported file conflict before launching.", error); }
	}

	/**
	 * Every hash and name is checked before the journal exists, so a rejected call leaves the mods
	 * directory untouched.
	 */
	public void commit(Path batch, List<Entry> entries) throws IOException {
		Journal saved = new Journal(batch.getFileName().toString(), false, List.copyOf(entries));
		if (!batch.equals(validate(saved))) throw new IOException("Invalid staging directory");
		for (int i = 0; i < entries.size(); i++) {
			Entry entry = entries.get(i); requireHash(mods.resolve(entry.original), entry.oldHash); requireHash(staged(batch, i), entry.newHash);
			// A new name that differs from the old one must not exist yet, so a file found there
			// later came from this batch and rollback may delete it.
			Path target = mods.resolve(entry.replacement); if (!entry.original.equals(entry.replacement) && Files.exists(target, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Destination already exists: " + target);
		}
		// The uncommitted journal is written before the first move, so a crash inside the loop
		// leaves recover what it needs to roll back.
		FilesSupport.writeAtomic(journal, JSON.toJson(saved).getBytes(StandardCharsets.UTF_8));
		int moved = 0;
		try {
			for (; moved < entries.size(); moved++) {
				// The original goes to originals/i before its replacement moves in; when both
				// names are the same, the new jar would otherwise land on the original.
				Entry entry = entries.get(moved); mover.move(mods.resolve(entry.original), backup(batch, moved)); mover.move(staged(batch, moved), mods.resolve(entry.replacement));
			}
			// Only after every move succeeded is the journal marked committed; from then on
			// recover keeps the new jars.
			Journal committed = new Journal(saved.id, true, saved.entries); FilesSupport.writeAtomic(journal, JSON.toJson(committed).getBytes(StandardCharsets.UTF_8));
		} catch (IOException | RuntimeException failure) {
			// If rollback itself fails, the journal stays and launch is blocked, with the first
			// failure attached as suppressed.
			try { rollback(saved, batch); archive(saved, batch); }
			catch (IOException | RuntimeException recoveryFailure) { recoveryFailure.addSuppressed(failure); throw new StartupBlocked("Mod replacement failed and rollback could not finish; launch stopped to prevent mixed versions.", recoveryFailure); }
			throw new IOException("Update rolled back; original mods restored", failure);
		}
		// Archiving is best effort: if it fails, active.json still says committed, so the next
		// recover only archives it.
		try { archive(new Journal(saved.id, true, saved.entries), batch); } catch (IOException ignored) {}
	}

	/**
	 * Checks a journal, whether just built or read from disk. The id must look like a lowercase
	 * UUID, and there must be 1 to 64 entries. Each transaction folder must be a real directory,
	 * and each hash must be 64 lowercase hex digits. Returns the batch path derived from the id.
	 */
	private Path validate(Journal saved) throws IOException {
		if (saved == null || saved.id == null || !saved.id.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}") || saved.entries == null || saved.entries.isEmpty() || saved.entries.size() > 64) throw new IOException("Invalid transaction journal");
		Path batch = state.resolve("transactions").resolve(saved.id);
		for (Path path : List.of(state, state.resolve("transactions"), batch, batch.resolve("originals"), batch.resolve("staged"))) if (!Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Unsafe transaction directory: " + path);
		var originals = new HashSet<String>(); var replacements = new HashSet<String>();
		for (Entry entry : saved.entries) {
			FilesSupport.filename(entry.original); FilesSupport.filename(entry.replacement); if (entry.oldHash == null || entry.newHash == null || !entry.oldHash.matches("[a-f0-9]{64}") || !entry.newHash.matches("[a-f0-9]{64}")) throw new IOException("Invalid transaction hashes");
			// Names are compared lower-cased, so entries differing only in case count as
			// duplicates.
			if (!originals.add(entry.original.toLowerCase(java.util.Locale.ROOT)) || !replacements.add(entry.replacement.toLowerCase(java.util.Locale.ROOT))) throw new IOException("Duplicate transaction filename");
		}
		// A replacement may reuse only its own entry's original name; otherwise one entry's new
		// jar could land on a file another entry still has to back up.
		for (Entry entry : saved.entries) if (originals.contains(entry.replacement.toLowerCase(java.util.Locale.ROOT)) && !entry.original.equals(entry.replacement)) throw new IOException("Cross-mod replacement filename collision");
		return batch;
	}
	/**
	 * The first pass only checks that each file is in a state the second pass can handle, so a
	 * conflict throws before anything changes. Example: a crash after a-1.jar moved to
	 * originals/0.jar, but before a-2.jar arrived, leaves no original and a valid backup. The
	 * second pass skips the delete, moves the backup back and verifies its hash.
	 */
	private void rollback(Journal saved, Path batch) throws IOException {
		for (int i = 0; i < saved.entries.size(); i++) {
			Entry entry = saved.entries.get(i); Path original = mods.resolve(entry.original), replacement = mods.resolve(entry.replacement), backup = backup(batch, i); boolean hasBackup = Files.exists(backup, LinkOption.NOFOLLOW_LINKS); if (hasBackup) requireHash(backup, entry.oldHash);
			// An original holding newHash is accepted only if it shares the replacement's name and
			// a backup exists, meaning the new jar already took its place.
			if (Files.exists(original, LinkOption.NOFOLLOW_LINKS)) { String hash = checkedHash(original); if (!hash.equals(entry.oldHash) && (!hasBackup || !original.equals(replacement) || !hash.equals(entry.newHash))) throw new IOException("Original file changed outside updater: " + original); }
			else if (!hasBackup) throw new IOException("Missing both original and backup: " + original);
			if (!replacement.equals(original) && Files.exists(replacement, LinkOption.NOFOLLOW_LINKS)) requireHash(replacement, entry.newHash);
		}
		for (int i = saved.entries.size() - 1; i >= 0; i--) {
			Entry entry = saved.entries.get(i); Path original = mods.resolve(entry.original), replacement = mods.resolve(entry.replacement), backup = backup(batch, i);
			// When the names match and both hashes are equal, the file present is the original
			// itself, so it is kept.
			if (Files.exists(replacement) && checkedHash(replacement).equals(entry.newHash) && (!replacement.equals(original) || !entry.newHash.equals(entry.oldHash))) Files.delete(replacement);
			// The first pass ensured a backup exists whenever the original is missing here,
			// including after the delete above removed a same-named new jar.
			if (!Files.exists(original)) Files.move(backup, original, StandardCopyOption.ATOMIC_MOVE);
			requireHash(original, entry.oldHash);
		}
	}
	/**
	 * Copies the journal into the batch folder as committed.json or rolled-back.json, then deletes
	 * active.json so recover stops acting on it.
	 */
	private void archive(Journal saved, Path batch) throws IOException { FilesSupport.writeAtomic(batch.resolve(saved.committed ? "committed.json" : "rolled-back.json"), JSON.toJson(saved).getBytes(StandardCharsets.UTF_8)); Files.delete(journal); }
	private static String checkedHash(Path path) throws IOException { FilesSupport.regularFile(path); return FilesSupport.sha256(path); }
	private static void requireHash(Path path, String expected) throws IOException { if (!checkedHash(path).equals(expected)) throw new IOException("File changed or checksum failed: " + path); }
}
