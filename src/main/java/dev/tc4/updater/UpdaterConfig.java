/*
 * Loads the updater's two boolean options from config/thaumcraftupdater.toml, first writing a
 * commented default file if none exists. Parsing is strict: only the known keys, each holding a
 * boolean, are accepted, and anything else raises IOException.
 */
package dev.tc4.updater;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public record UpdaterConfig(boolean includeUnstable, boolean allowMajorUpdates) {
	private static final String MAJOR_DEFAULT = """
# Allow updates that change x in w.x.y[.z]. / 允许自动更新主版本号 x 发生变化的版本。
allowMajorUpdates = false
""";

	public static UpdaterConfig read(Path gameDirectory) throws IOException {
		Path config = gameDirectory.resolve("config/thaumcraftupdater.toml");
		// CREATE_NEW makes the write fail instead of overwriting if the file appears between the
		// check and the write.
		if (!Files.exists(config)) { Files.createDirectories(config.getParent()); Files.writeString(config, """
# Include unstable four-part releases. Stable releases are always considered.
includeUnstable = false

""" + MAJOR_DEFAULT, StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW); }
		UpdaterConfig result;
		boolean addMajorDefault;
		try (BufferedReader reader = Files.newBufferedReader(config, StandardCharsets.UTF_8)) {
			CommentedConfig parsed = new TomlParser().parse(reader); Object value = parsed.get("includeUnstable"), major = parsed.get("allowMajorUpdates");
			addMajorDefault = !parsed.contains("allowMajorUpdates");
			// && binds tighter than ||, so allowMajorUpdates is type-checked only when present.
			// The size test rejects extra keys: includeUnstable plus foo gives size 2, but 1 is
			// expected without allowMajorUpdates.
			if (!(value instanceof Boolean) || !addMajorDefault && !(major instanceof Boolean) || parsed.size() != (addMajorDefault ? 1 : 2)) throw new IOException("Expected includeUnstable and optional allowMajorUpdates = true/false in " + config);
			// A missing allowMajorUpdates counts as false.
			result = new UpdaterConfig((Boolean) value, !addMajorDefault && (Boolean) major);
		} catch (RuntimeException error) { throw new IOException("Invalid updater configuration: " + config, error); }
		// Configs without allowMajorUpdates get its default appended, so the
		// existing content and comments stay untouched.
		if (addMajorDefault) { Files.writeString(config, "\n" + MAJOR_DEFAULT, StandardCharsets.UTF_8, StandardOpenOption.APPEND); }
		return result;
	}
}
