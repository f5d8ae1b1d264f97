// Stand-in for the host's launcher: does only its part for this mod, as the launcher does for
// --gameDir DIR --launchTarget TARGET: loads the jars in DIR/mods, starts their transformation
// services, then asks their mod locators for mod files and prints each.
package stubs;

import cpw.mods.modlauncher.api.IEnvironment;
import cpw.mods.modlauncher.api.ITransformationService;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraftforge.forgespi.locating.IModLocator;

public final class Launcher {
    private static final System.Logger LOG = System.getLogger("Launcher");

    private Launcher() {
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i], args[i + 1]);
        }
        Path game = Path.of(options.getOrDefault("--gameDir", "."));
        List<URL> jars = new ArrayList<>();
        try (Stream<Path> files = Files.list(game.resolve("mods"))) {
            for (Path jar : files.filter(file -> file.toString().endsWith(".jar")).toList()) {
                jars.add(jar.toUri().toURL());
            }
        }
        // A plain class loader over the jars stands in here for the module layers that modlauncher
        // builds for mods.
        ClassLoader loader = new URLClassLoader(jars.toArray(URL[]::new), Launcher.class.getClassLoader());
        try {
            for (Path file : launch(game, options.getOrDefault("--launchTarget", ""), loader)) {
                LOG.log(System.Logger.Level.INFO, "Mod file: " + file);
            }
        } catch (RuntimeException error) {
            LOG.log(System.Logger.Level.ERROR, "Launch stopped: " + error.getMessage());
            System.exit(1);
        }
    }

    /** Runs the services and locators that the loader finds, and returns the offered mod files. */
    public static List<Path> launch(Path game, String target, ClassLoader loader) {
        // Only these two keys ever have a value here, while modlauncher's environment holds many
        // more.
        Map<IEnvironment.Key<?>, Object> properties = Map.of(
                IEnvironment.Keys.GAMEDIR.get(), game, IEnvironment.Keys.LAUNCHTARGET.get(), target);
        IEnvironment environment = new IEnvironment() {
            @Override
            public <T> Optional<T> getProperty(Key<T> key) {
                return Optional.ofNullable(key.type().cast(properties.get(key)));
            }
        };
        List<ITransformationService> services = ServiceLoader.load(ITransformationService.class, loader)
                .stream().map(ServiceLoader.Provider::get).toList();
        Set<String> names = services.stream().map(ITransformationService::name).collect(Collectors.toSet());
        services.forEach(service -> service.onLoad(environment, names));
        services.forEach(service -> service.initialize(environment));
        List<Path> modFiles = new ArrayList<>();
        for (IModLocator locator : ServiceLoader.load(IModLocator.class, loader)) {
            // Each locator gets an empty map here, where Forge passes a map built from its launch
            // options.
            locator.initArguments(Map.of());
            modFiles.addAll(locator.scanMods());
        }
        return modFiles;
    }
}
