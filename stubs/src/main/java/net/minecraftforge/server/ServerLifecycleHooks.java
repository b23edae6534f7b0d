// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.*;

/** Holds the running server; the host calls the handle methods, which also post the lifecycle events. */
public class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    public static MinecraftServer getCurrentServer() { return currentServer; }

    public static void handleServerAboutToStart(MinecraftServer server) {
        currentServer = server;
        MinecraftForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
    }
    public static void handleServerStarting(MinecraftServer server) { MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server)); }
    public static void handleServerStarted(MinecraftServer server) { MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server)); }
    public static void handleServerStopping(MinecraftServer server) { MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server)); }
    public static void handleServerStopped(MinecraftServer server) {
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        currentServer = null;
    }
}
