// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** A player name, a UUID, or a selector (@p @a @r @s @e), for one or many entities or players. */
public class EntityArgument implements com.mojang.brigadier.arguments.ArgumentType<EntitySelector> {
    private static final SimpleCommandExceptionType TOO_MANY_ENTITIES = error("argument.entity.toomany", "Only one entity is allowed, but the provided selector allows more than one");
    private static final SimpleCommandExceptionType TOO_MANY_PLAYERS = error("argument.player.toomany", "Only one player is allowed, but the provided selector allows more than one");
    private static final SimpleCommandExceptionType ONLY_PLAYERS = error("argument.player.entities", "Only players may be affected by this command, but the provided selector includes entities");
    private static final SimpleCommandExceptionType NO_ENTITIES = error("argument.entity.notfound.entity", "No entity was found");
    private static final SimpleCommandExceptionType NO_PLAYERS = error("argument.entity.notfound.player", "No player was found");
    private static final SimpleCommandExceptionType UNKNOWN_SELECTOR = error("argument.entity.selector.unknown", "Unknown selector type");
    private static final SimpleCommandExceptionType INVALID_NAME = error("argument.entity.invalid", "Invalid name or UUID");
    final boolean single, playersOnly;

    protected EntityArgument(boolean single, boolean playersOnly) { this.single = single; this.playersOnly = playersOnly; }

    static SimpleCommandExceptionType error(String key, String english) { return new SimpleCommandExceptionType(Component.m_264568_(key, english)); }

    public static EntityArgument m_91449_() { return new EntityArgument(true, false); }   // entity
    public static EntityArgument m_91460_() { return new EntityArgument(false, false); }  // entities
    public static EntityArgument m_91466_() { return new EntityArgument(true, true); }    // player
    public static EntityArgument m_91470_() { return new EntityArgument(false, true); }   // players

    private static EntitySelector selector(CommandContext<CommandSourceStack> ctx, String name) { return ctx.getArgument(name, EntitySelector.class); }

    public static Entity m_91452_(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException { // getEntity
        return selector(ctx, name).m_121139_(ctx.getSource());
    }
    public static Collection<? extends Entity> m_91461_(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException { // getEntities
        Collection<? extends Entity> found = m_91467_(ctx, name);
        if (found.isEmpty()) throw NO_ENTITIES.create();
        return found;
    }
    public static Collection<? extends Entity> m_91467_(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException { // getOptionalEntities
        return selector(ctx, name).m_121160_(ctx.getSource());
    }
    public static Collection<ServerPlayer> m_91471_(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException { // getOptionalPlayers
        return selector(ctx, name).m_121166_(ctx.getSource());
    }
    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException { // getPlayer
        return selector(ctx, name).m_121163_(ctx.getSource());
    }
    public static Collection<ServerPlayer> m_91477_(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException { // getPlayers
        List<ServerPlayer> found = selector(ctx, name).m_121166_(ctx.getSource());
        if (found.isEmpty()) throw NO_PLAYERS.create();
        return found;
    }

    @Override public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        EntitySelector selector = read(reader);
        if (selector.m_121138_() > 1 && single) {
            reader.setCursor(start);
            throw (playersOnly ? TOO_MANY_PLAYERS : TOO_MANY_ENTITIES).createWithContext(reader);
        }
        if (playersOnly && selector.m_121141_() && !selector.m_121142_()) {
            reader.setCursor(start);
            throw ONLY_PLAYERS.createWithContext(reader);
        }
        return selector;
    }

    /** Shared with {@link GameProfileArgument}. */
    static EntitySelector read(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            // A bare "@" falls through to the unknown-selector error here, whereas Minecraft
            // reports a missing selector type.
            char kind = reader.canRead() ? reader.read() : ' ';
            // Any character other than a space right after the kind, as in "@e[type=foo]", is
            // rejected here, unlike Minecraft, which parses bracketed selector options such as
            // type, limit and distance.
            if (reader.canRead() && reader.peek() != ' ') { reader.setCursor(start); throw UNKNOWN_SELECTOR.createWithContext(reader); }
            return switch (kind) {
                case 'p', 'r' -> new EntitySelector(1, false, kind, null, null);
                case 'a' -> new EntitySelector(Integer.MAX_VALUE, false, kind, null, null);
                case 's' -> new EntitySelector(1, true, kind, null, null);
                case 'e' -> new EntitySelector(Integer.MAX_VALUE, true, kind, null, null);
                default -> { reader.setCursor(start); throw UNKNOWN_SELECTOR.createWithContext(reader); }
            };
        }
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        // Everything up to the next space is taken as the name, with no quoting, whereas Minecraft
        // reads it as a Brigadier string, so quotes are allowed and an unquoted name stops at any
        // character outside letters, digits and _ - . +.
        String text = reader.getString().substring(start, reader.getCursor());
        try {
            return new EntitySelector(1, true, (char) 0, null, UUID.fromString(text));
        } catch (IllegalArgumentException notUuid) {
            if (text.isEmpty() || text.length() > 16) { reader.setCursor(start); throw INVALID_NAME.createWithContext(reader); }
            return new EntitySelector(1, false, (char) 0, text, null);
        }
    }

    @Override public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        List<String> options = new ArrayList<>(List.of("@p", "@a", "@r", "@s"));
        if (!playersOnly) options.add("@e");
        if (context.getSource() instanceof SharedSuggestionProvider source) options.addAll(source.m_5982_());
        return SharedSuggestionProvider.m_82970_(options, builder);
    }

    @Override public Collection<String> getExamples() { return List.of("Player", "0123", "@e", "@e[type=foo]", "dd12be42-52a9-4a91-a8a1-11c01849e498"); }
}
