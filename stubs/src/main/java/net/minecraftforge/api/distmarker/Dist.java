// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.api.distmarker;

public enum Dist {
    CLIENT;
}
