// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** A parsed target: a player name, a UUID, or one of @p @a @r @s @e. */
public class EntitySelector {
    private static final SimpleCommandExceptionType NO_ENTITIES = error("argument.entity.notfound.entity", "No entity was found");
    private static final SimpleCommandExceptionType NO_PLAYERS = error("argument.entity.notfound.player", "No player was found");
    private static final SimpleCommandExceptionType TOO_MANY = error("argument.entity.toomany", "Only one entity is allowed, but the provided selector allows more than one");
    private static final SimpleCommandExceptionType NOT_ALLOWED = error("argument.entity.selector.not_allowed", "Selector not allowed");
    private final int maxResults;
    private final boolean includesEntities;
    private final char kind;                 // 'p', 'a', 'r', 's', 'e', or 0 for a name / UUID
    private final String playerName;
    private final UUID entityUUID;

    /**
     * Unlike the game's selector, this one holds no predicates, position, distance or type filters
     * from bracketed arguments, so every search depends only on kind, name, UUID and maxResults.
     */
    public EntitySelector(int maxResults, boolean includesEntities, char kind, String playerName, UUID entityUUID) {
        this.maxResults = maxResults; this.includesEntities = includesEntities; this.kind = kind;
        this.playerName = playerName; this.entityUUID = entityUUID;
    }

    static SimpleCommandExceptionType error(String key, String english) { return new SimpleCommandExceptionType(Component.m_264568_(key, english)); }

    public int m_121138_() { return maxResults; }                                         // getMaxResults
    public boolean m_121141_() { return includesEntities; }                               // includesEntities
    public boolean m_121142_() { return kind == 's'; }                                    // isSelfSelector
    public boolean m_121143_() { return kind != 0; }                                      // usesSelector

    private void checkPermissions(CommandSourceStack source) throws CommandSyntaxException {
        if (kind != 0 && !source.m_6761_(2)) throw NOT_ALLOWED.create();
    }

    public Entity m_121139_(CommandSourceStack source) throws CommandSyntaxException {    // findSingleEntity
        List<? extends Entity> found = m_121160_(source);
        if (found.isEmpty()) throw NO_ENTITIES.create();
        if (found.size() > 1) throw TOO_MANY.create();
        return found.get(0);
    }

    public List<? extends Entity> m_121160_(CommandSourceStack source) throws CommandSyntaxException { // findEntities
        checkPermissions(source);
        if (!includesEntities) return m_121166_(source);
        if (kind == 's') return source.m_81373_() == null ? List.of() : List.of(source.m_81373_());
        if (entityUUID != null) {
            for (ServerLevel level : source.m_81377_().m_129785_())
                for (Entity e : level.m_8583_()) if (entityUUID.equals(e.m_20148_())) return List.of(e);
            return List.of();
        }
        List<Entity> out = new ArrayList<>();
        for (ServerLevel level : source.m_81377_().m_129785_()) for (Entity e : level.m_8583_()) if (e.m_6084_()) out.add(e);
        return limit(out, source);
    }

    public ServerPlayer m_121163_(CommandSourceStack source) throws CommandSyntaxException { // findSinglePlayer
        List<ServerPlayer> found = m_121166_(source);
        if (found.size() != 1) throw NO_PLAYERS.create();
        return found.get(0);
    }

    public List<ServerPlayer> m_121166_(CommandSourceStack source) throws CommandSyntaxException { // findPlayers
        checkPermissions(source);
        if (playerName != null) {
            ServerPlayer p = source.m_81377_().m_6846_().m_11255_(playerName);
            return p == null ? List.of() : List.of(p);
        }
        if (entityUUID != null) {
            ServerPlayer p = source.m_81377_().m_6846_().m_11259_(entityUUID);
            return p == null ? List.of() : List.of(p);
        }
        if (kind == 's') return source.m_81373_() instanceof ServerPlayer p ? List.of(p) : List.of();
        List<ServerPlayer> out = new ArrayList<>();
        // Dead players are dropped here for every kind, including @a, whereas in the game @a also
        // targets dead players.
        for (ServerPlayer p : source.m_81377_().m_6846_().m_11314_()) if (p.m_6084_()) out.add(p);
        return limit(out, source);
    }

    /** @p: nearest first; @r: shuffled; then at most maxResults. */
    private <T extends Entity> List<T> limit(List<T> found, CommandSourceStack source) {
        if (kind == 'p') found.sort(Comparator.comparingDouble(e -> e.m_20238_(source.m_81371_())));
        else if (kind == 'r') java.util.Collections.shuffle(found, ThreadLocalRandom.current());
        return found.size() > maxResults ? new ArrayList<>(found.subList(0, maxResults)) : found;
    }
}
