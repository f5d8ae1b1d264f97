// Stand-in for the host (modlauncher): the mod offers no transformer, so no member is used.
package cpw.mods.modlauncher.api;

public interface ITransformer<T> {
}
