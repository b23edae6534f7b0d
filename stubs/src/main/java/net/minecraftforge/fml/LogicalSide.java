// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.fml;

public enum LogicalSide {
    CLIENT, SERVER;
    public boolean isServer() { return this == SERVER; }
    public boolean isClient() { return this == CLIENT; }
}
