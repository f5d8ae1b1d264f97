/*
 * Runs one update pass over a game directory's mods folder while holding the updater lock. start
 * takes the lock and recovers any interrupted transaction before update runs. update reads every
 * installed JAR, asks the server for the latest releases, and plans replacements for managed
 * single-mod JARs that have a newer version. It then downloads and checks each one into a staging
 * batch and runs checkDependencies on the resulting mod set before committing. Failures inside
 * update are logged and leave the installed mods in place, failures in locking or recovery become
 * StartupBlocked, and staged downloads are deleted whether or not the commit happens.
 */
package dev.tc4.updater;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.apache.maven.artifact.versioning.InvalidVersionSpecificationException;
import org.apache.maven.artifact.versioning.VersionRange;

public final class UpdateEngine {

    /**
     * Only these IDs are ever planned for replacement. ReleaseApi also filters the server index by
     * this set.
     */
    public static final Set<String> MANAGED = Set.of(
            "thaumcraft", "automagy", "emt", "forbidden_magic", "gadomancy",
            "nodalmechanics", "taintedmagic", "thaumicbases", "thaumicenergistics",
            "thaumichorizons", "thaumicinfusion", "thaumicomniverse", "thaumic_tinkerer",
            "warptheory", "witchinggadgets", "thaumicfutures"
    );
    /**
     * These IDs are never updated, even when the server lists them.
     */
    public static final Set<String> EXCLUDED = Set.of(
            "thaumicjourney", "thaumicexpedition", "thaumcraftupdater"
    );

    /**
     * minecraft and forge are added as available versions for dependency checks. side is matched
     * against each dependency's side, and BOTH always applies.
     */
    public record Context(String minecraft, String forge, String side) {
    }

    public record Result(int updated, String message) {
    }

    /**
     * Lets a caller keep the lock past the update; closing the session releases it.
     */
    public record Session(Result result, UpdateTransaction.Guard guard) implements AutoCloseable {
        @Override
        public void close() throws IOException {
            guard.close();
        }
    }

    /**
     * originalHash is the installed JAR's SHA-256, taken during planning before any download.
     */
    private record Planned(ModMetadata installed, ReleaseApi.Release release, String originalHash) {
    }

    private final ReleaseApi api;
    private final Consumer<String> log;

    public UpdateEngine(ReleaseApi api, Consumer<String> log) {
        this.api = api;
        this.log = log;
    }

    /**
     * Releases the lock as soon as the result is known, and turns a failure to release it into
     * StartupBlocked.
     */
    public Result run(Path gameDirectory, Context context) {
        try (Session session = start(gameDirectory, context)) {
            return session.result();
        } catch (IOException e) {
            throw new UpdateTransaction.StartupBlocked("Cannot release updater lock", e);
        }
    }

    /**
     * Takes the updater lock, recovers any interrupted transaction and applies
     * available updates. The returned Session keeps the lock held until closed.
     */
    public Session start(Path gameDirectory, Context context) {
        UpdateTransaction transaction = new UpdateTransaction(gameDirectory);
        UpdateTransaction.Guard guard = null;
        try {
            guard = transaction.lock();
            transaction.recover();

            Result result;
            try {
                // StartupBlocked passes straight to the outer handler. Every other failure in
                // update becomes a zero-update result, and the lock stays held in the returned
                // Session.
                result = update(gameDirectory, context, transaction);
            } catch (UpdateTransaction.StartupBlocked blocked) {
                throw blocked;
            } catch (IOException | RuntimeException e) {
                String message = "Update skipped; original mods retained: " + e.getMessage();
                log.accept(message);
                result = new Result(0, message);
            }
            return new Session(result, guard);
        } catch (IOException | RuntimeException e) {
            if (guard != null) {
                try {
                    guard.close();
                } catch (IOException suppressed) {
                    e.addSuppressed(suppressed);
                }
            }
            if (e instanceof UpdateTransaction.StartupBlocked blocked) {
                throw blocked;
            }
            throw new UpdateTransaction.StartupBlocked("Cannot lock updater state safely", e);
        }
    }

    private Result update(Path game,
                          Context context,
                          UpdateTransaction transaction) throws IOException {
        UpdaterConfig config = UpdaterConfig.read(game);

        Path mods = game.resolve("mods");
        // A missing mods folder ends the pass before the server is contacted.
        if (!Files.isDirectory(mods)) {
            return new Result(0, "No mods directory");
        }

        List<ModMetadata> installed = new ArrayList<>();
        Map<String, ModMetadata> owners = new LinkedHashMap<>();
        try (Stream<Path> files = Files.list(mods)) {
            // Files ending in .jar in any letter case are read in sorted path order, so planning
            // and staging order are the same on every run. Any unreadable or invalid JAR aborts
            // the pass.
            for (Path jar : files.filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar"))
                    .sorted().toList()) {
                FilesSupport.regularFile(jar);
                ModMetadata metadata = ModMetadata.read(jar);
                installed.add(metadata);
                for (String id : metadata.mods().keySet()) {
                    // Only IDs from a top-level mods.toml are counted here; embedded mods may
                    // repeat an installed ID.
                    if (owners.putIfAbsent(id, metadata) != null) {
                        throw new IOException("Duplicate installed mod ID: " + id);
                    }
                }
            }
        }
        // Avoids the network call when no managed mod is installed.
        if (Collections.disjoint(owners.keySet(), MANAGED)) {
            return new Result(0, "No managed mods installed");
        }

        log.accept("Checking " + (config.includeUnstable() ? "stable and testing" : "stable")
                + " releases before Forge mod scanning");
        Map<String, ReleaseApi.Release> latest = api.latest(config.includeUnstable());
        List<Planned> updates = new ArrayList<>();
        for (Map.Entry<String, ModMetadata> entry : owners.entrySet()) {
            String modid = entry.getKey();
            ModMetadata metadata = entry.getValue();
            ReleaseApi.Release release = latest.get(modid);
            if (release == null || EXCLUDED.contains(modid) || !MANAGED.contains(modid)) {
                continue;
            }
            Version current = Version.parse(metadata.mods().get(modid));
            Version target = Version.parse(release.version());
            // Equal or older server versions are skipped, so a mod is never downgraded.
            if (target.compareTo(current) <= 0) {
                continue;
            }
            // Compares the x part of w.x.y[.z] named in the log. For example, 1.7.3 to 1.8.0 is
            // skipped when major updates are off, while 1.7.3 to 1.7.4 goes ahead.
            if (!config.allowMajorUpdates() && !target.parts().get(1).equals(current.parts().get(1))) {
                log.accept("Skipping major update " + modid + " " + metadata.mods().get(modid)
                        + " -> " + release.version() + "; allowMajorUpdates=false (x changes in w.x.y[.z])");
                continue;
            }
            // Throws rather than skipping, so one such JAR with a pending update stops every
            // update in this pass.
            if (metadata.mods().size() != 1 || metadata.earlyService()) {
                throw new IOException("Cannot replace multi-mod/early-service JAR: " + metadata.file());
            }
            // Validates the installed file name before planning its replacement
            FilesSupport.filename(metadata.file().getFileName().toString());
            String oldHash = FilesSupport.sha256(metadata.file());
            updates.add(new Planned(metadata, release, oldHash));
        }
        if (updates.isEmpty()) {
            return new Result(0, "No eligible updates for the selected channel and major-update policy");
        }

        // Staged files are named by plan index; the finally block relies on this to find and
        // delete them.
        Path staging = transaction.newBatch();
        List<UpdateTransaction.Entry> entries = new ArrayList<>();
        Map<Path, ModMetadata> replacements = new LinkedHashMap<>();
        try {
            for (int index = 0; index < updates.size(); index++) {
                Planned update = updates.get(index);
                Path download = UpdateTransaction.staged(staging, index);
                log.accept("Downloading " + update.release.modid() + " " + update.release.version());
                api.download(update.release, download);
                ModMetadata downloaded = ModMetadata.read(download);
                // The downloaded JAR must declare exactly the one expected mod at the release's
                // version and no early service. For example, a file that also declares a second
                // mod fails even though its hash matched.
                if (!downloaded.mods().equals(Map.of(update.release.modid(), update.release.version()))
                        || downloaded.earlyService()) {
                    throw new IOException("Downloaded JAR identity/early-service mismatch: " + update.release.modid());
                }
                // Keyed by the installed path so checkDependencies can swap the old metadata for
                // the downloaded one.
                replacements.put(update.installed.file(), downloaded);
                entries.add(new UpdateTransaction.Entry(
                        update.installed.file().getFileName().toString(),
                        update.release.filename(),
                        update.originalHash,
                        update.release.sha256()
                ));
            }
            // Runs after every download and before commit, so a missing dependency or range
            // conflict ends the pass without commit being reached.
            checkDependencies(installed, replacements, context);

            // Each Entry pairs the installed file name and hash with the release file name and
            // hash.
            transaction.commit(staging, entries);
            for (Planned update : updates) {
                log.accept("Updated " + update.release.modid() + " "
                        + update.installed.mods().get(update.release.modid())
                        + " -> " + update.release.version());
            }
            return new Result(
                    updates.size(),
                    "Updated " + updates.size() + " mod(s); Forge will load the replacements in this launch"
            );
        } finally {
            // Also runs after a successful commit. deleteIfExists skips files that are already
            // gone or were never downloaded, and removal errors are only logged.
            for (int index = 0; index < updates.size(); index++) {
                try {
                    Files.deleteIfExists(UpdateTransaction.staged(staging, index));
                } catch (IOException e) {
                    log.accept("Could not remove staged download: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Builds the mod set as it would look after the replacements. It checks only dependencies
     * declared by an updated mod or pointing at one, so existing problems between other mods do
     * not block an update.
     */
    private static void checkDependencies(List<ModMetadata> installed,
                                          Map<Path, ModMetadata> replacements,
                                          Context context) throws IOException {
        Map<String, String> available = new HashMap<>();
        Set<String> updatedIds = new HashSet<>();
        replacements.values().forEach(update -> updatedIds.addAll(update.mods().keySet()));
        List<ModMetadata> finalMods = installed.stream()
                .map(old -> replacements.getOrDefault(old.file(), old))
                .toList();
        for (ModMetadata metadata : finalMods) {
            // Embedded versions go in first with putIfAbsent, so the first JAR in sorted order
            // wins among embedded copies. Top-level versions then overwrite them, and the
            // context's minecraft and forge versions overwrite everything.
            metadata.embeddedMods().forEach(available::putIfAbsent);
        }
        for (ModMetadata metadata : finalMods) {
            available.putAll(metadata.mods());
        }
        available.put("minecraft", context.minecraft);
        available.put("forge", context.forge);

        for (ModMetadata metadata : finalMods) {
            for (ModMetadata.Dependency dependency : metadata.dependencies()) {
                if (!updatedIds.contains(dependency.owner()) && !updatedIds.contains(dependency.modid())) {
                    continue;
                }
                // A side other than BOTH is checked only when it equals the context side exactly;
                // for example, CLIENT is skipped when the context side is SERVER.
                if (!dependency.side().equals("BOTH") && !dependency.side().equals(context.side)) {
                    continue;
                }
                String candidate = available.get(dependency.modid());
                if (candidate == null) {
                    // A missing optional dependency is allowed, while a missing mandatory one
                    // aborts the pass.
                    if (dependency.mandatory()) {
                        throw new IOException("Missing required dependency " + dependency.modid()
                                + " for " + dependency.owner());
                    }
                    continue;
                }
                if (dependency.range().isBlank()) {
                    continue;
                }
                try {
                    // Ranges use Maven range syntax, so [1.2,2.0) accepts 1.5 but not 2.0.
                    VersionRange range = VersionRange.createFromVersionSpec(dependency.range());
                    if (!range.containsVersion(new DefaultArtifactVersion(candidate))) {
                        throw new IOException("Dependency conflict: " + dependency.owner()
                                + " needs " + dependency.modid() + " " + dependency.range()
                                + ", found " + candidate);
                    }
                } catch (InvalidVersionSpecificationException e) {
                    throw new IOException("Invalid dependency version range", e);
                }
            }
        }
    }
}
