// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.fml;

import net.minecraftforge.forgespi.language.IModInfo;

/** A loaded mod. */
public class ModContainer {
    private final IModInfo info;
    public ModContainer(IModInfo info) { this.info = info; }
    public String getModId() { return info.getModId(); }
    public IModInfo getModInfo() { return info; }
}
