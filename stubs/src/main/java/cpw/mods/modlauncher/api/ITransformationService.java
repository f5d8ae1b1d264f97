// Stand-in for the host (modlauncher): only the members this mod uses.
package cpw.mods.modlauncher.api;

import java.util.List;
import java.util.Set;

public interface ITransformationService {
    String name();

    void onLoad(IEnvironment environment, Set<String> otherServices);

    void initialize(IEnvironment environment);

    @SuppressWarnings("rawtypes")
    List<ITransformer> transformers();
}
