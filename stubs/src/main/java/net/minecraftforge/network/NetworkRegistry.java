// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.network;

public class NetworkRegistry {
}
