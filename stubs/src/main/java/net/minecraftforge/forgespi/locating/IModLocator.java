// Stand-in for the host (Forge's mod locator SPI): only the members this mod uses.
package net.minecraftforge.forgespi.locating;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

public interface IModLocator {
    String name();

    void initArguments(Map<String, ?> arguments);

    /** The loader's call for this locator's mod files. */
    List<Path> scanMods();
}
