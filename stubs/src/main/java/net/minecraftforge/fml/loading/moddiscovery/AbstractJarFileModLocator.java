// Stand-in for the host (Forge's jar locator base): offers the paths of scanCandidates as mod files.
package net.minecraftforge.fml.loading.moddiscovery;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraftforge.forgespi.locating.IModLocator;

public abstract class AbstractJarFileModLocator implements IModLocator {
    public abstract Stream<Path> scanCandidates();

    @Override
    public List<Path> scanMods() {
        // Gives raw paths; Forge's base builds mod files from them.
        return scanCandidates().toList();
    }
}
