// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Who runs a command: feedback target, position, level, permission level, server and entity. */
public class CommandSourceStack implements SharedSuggestionProvider {
    private static final SimpleCommandExceptionType ERROR_NOT_PLAYER = new SimpleCommandExceptionType(Component.m_237115_("permissions.requires.player"));
    private static final SimpleCommandExceptionType ERROR_NOT_ENTITY = new SimpleCommandExceptionType(Component.m_237115_("permissions.requires.entity"));
    private final CommandSource source;
    private final Vec3 worldPosition;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    private final Entity entity;
    private final boolean silent;

    /**
     * No rotation is taken or kept, unlike Minecraft, whose constructor also takes a rotation
     * after the position.
     */
    public CommandSourceStack(CommandSource source, Vec3 worldPosition, ServerLevel level, int permissionLevel, String textName,
                              Component displayName, MinecraftServer server, Entity entity) {
        this(source, worldPosition, level, permissionLevel, textName, displayName, server, entity, false);
    }
    private CommandSourceStack(CommandSource source, Vec3 worldPosition, ServerLevel level, int permissionLevel, String textName,
                               Component displayName, MinecraftServer server, Entity entity, boolean silent) {
        this.source = source; this.worldPosition = worldPosition; this.level = level; this.permissionLevel = permissionLevel;
        this.textName = textName; this.displayName = displayName; this.server = server; this.entity = entity; this.silent = silent;
    }

    /**
     * The old text and display names are kept, unlike Minecraft, which takes both from the new
     * entity and returns this stack unchanged when the entity is the same.
     */
    public CommandSourceStack m_81329_(Entity entity) {                                   // withEntity
        return new CommandSourceStack(source, worldPosition, level, permissionLevel, textName, displayName, server, entity, silent);
    }
    public CommandSourceStack m_81348_(Vec3 pos) {                                        // withPosition
        return new CommandSourceStack(source, pos, level, permissionLevel, textName, displayName, server, entity, silent);
    }
    public CommandSourceStack m_81325_(int permission) {                                  // withPermission
        return new CommandSourceStack(source, worldPosition, level, permission, textName, displayName, server, entity, silent);
    }
    public CommandSourceStack m_81324_() {                                                // withSuppressedOutput
        return new CommandSourceStack(source, worldPosition, level, permissionLevel, textName, displayName, server, entity, true);
    }

    public boolean m_6761_(int level) { return permissionLevel >= level; }                // hasPermission
    public String m_81357_() { return textName; }                                         // getTextName
    public Component m_81358_() { return displayName; }                                   // getDisplayName
    public MinecraftServer m_81377_() { return server; }                                  // getServer
    public ServerLevel m_81372_() { return level; }                                       // getLevel
    public Vec3 m_81371_() { return worldPosition; }                                      // getPosition
    public Entity m_81373_() { return entity; }                                           // getEntity
    public Entity m_81374_() throws CommandSyntaxException {                              // getEntityOrException
        if (entity == null) throw ERROR_NOT_ENTITY.create();
        return entity;
    }
    public ServerPlayer m_81375_() throws CommandSyntaxException {                        // getPlayerOrException
        if (entity instanceof ServerPlayer player) return player;
        throw ERROR_NOT_PLAYER.create();
    }
    public ServerPlayer m_230896_() { return entity instanceof ServerPlayer player ? player : null; } // getPlayer
    public boolean m_230897_() { return entity instanceof ServerPlayer; }                 // isPlayer

    /**
     * allowLogging is ignored, unlike Minecraft, which also broadcasts the message to operators
     * when it is true, the source informs admins and output is not suppressed.
     */
    public void m_288197_(Supplier<Component> message, boolean allowLogging) {           // sendSuccess
        if (source.m_6999_() && !silent) source.m_213846_(message.get());
    }
    public void m_81352_(Component message) {                                             // sendFailure
        if (source.m_7028_() && !silent) source.m_213846_(Component.m_237119_().m_7220_(message).m_130940_(ChatFormatting.RED));
    }
    public void m_243053_(Component message) {                                            // sendSystemMessage
        if (!silent) source.m_213846_(message);
    }

    @Override public Collection<String> m_5982_() {                                       // getOnlinePlayerNames
        return server == null ? List.of() : List.of(server.m_6846_().m_11291_());
    }
}
