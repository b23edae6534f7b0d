// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.*;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;

/** Holds the running server; the host calls the handle methods, which also post the lifecycle events. */
public class ServerLifecycleHooks {
    private static final LevelResource SERVERCONFIG = new LevelResource("serverconfig");
    private static volatile MinecraftServer currentServer;

    public static MinecraftServer getCurrentServer() { return currentServer; }

    /** The world's serverconfig folder, where SERVER configs are kept. */
    public static Path getServerConfigPath(MinecraftServer server) {
        Path p = server.m_129843_(SERVERCONFIG);
        try { Files.createDirectories(p); } catch (IOException e) { throw new UncheckedIOException(e); }
        return p;
    }

    /** Loads the SERVER configs from the world's serverconfig folder, then posts the event. */
    public static void handleServerAboutToStart(MinecraftServer server) {
        currentServer = server;
        ModLoadingContext.loadConfigs(ModConfig.Type.SERVER, getServerConfigPath(server));
        MinecraftForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
    }
    public static void handleServerStarting(MinecraftServer server) { MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server)); }
    public static void handleServerStarted(MinecraftServer server) { MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server)); }
    public static void handleServerStopping(MinecraftServer server) { MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server)); }
    public static void handleServerStopped(MinecraftServer server) {
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        ModLoadingContext.unloadConfigs(ModConfig.Type.SERVER);
        currentServer = null;
    }
}
