// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.server;

import net.minecraft.world.scores.Scoreboard;

/** The server's scoreboard. */
public class ServerScoreboard extends Scoreboard {
    private final MinecraftServer server;
    public ServerScoreboard(MinecraftServer server) { this.server = server; }
}
