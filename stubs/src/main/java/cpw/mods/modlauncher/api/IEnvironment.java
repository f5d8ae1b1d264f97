// Stand-in for the host (modlauncher): only the members this mod uses.
package cpw.mods.modlauncher.api;

import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Supplier;

public interface IEnvironment {
    <T> Optional<T> getProperty(Key<T> key);

    record Key<T>(String name, Class<T> type) {
    }

    final class Keys {
        /**
         * Each get builds a new key; modlauncher shares one.
         */
        public static final Supplier<Key<Path>> GAMEDIR = () -> new Key<>("gamedir", Path.class);
        public static final Supplier<Key<String>> LAUNCHTARGET = () -> new Key<>("launchtarget", String.class);

        private Keys() {
        }
    }
}
