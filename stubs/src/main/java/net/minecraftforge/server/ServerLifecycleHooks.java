// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.server;

public class ServerLifecycleHooks {
}
