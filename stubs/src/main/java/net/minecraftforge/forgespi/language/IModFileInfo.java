// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.forgespi.language;

public interface IModFileInfo {
    net.minecraftforge.forgespi.locating.IModFile getFile();
    java.util.List<IModInfo> getMods();
}
