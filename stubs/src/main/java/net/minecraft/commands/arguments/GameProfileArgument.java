// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.commands.arguments;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Player profiles by name (online or seen before) or by a player selector. */
public class GameProfileArgument implements com.mojang.brigadier.arguments.ArgumentType<GameProfileArgument.Result> {
    /**
     * The name, selector and error rules that parse and the returned Result follow are the same as
     * in the game.
     */
    private static final SimpleCommandExceptionType UNKNOWN_PLAYER = new SimpleCommandExceptionType(Component.m_264568_("argument.player.unknown", "That player does not exist"));
    private static final SimpleCommandExceptionType ONLY_PLAYERS = new SimpleCommandExceptionType(Component.m_264568_("argument.player.entities", "Only players may be affected by this command, but the provided selector includes entities"));

    public static GameProfileArgument m_94584_() { return new GameProfileArgument(); }    // gameProfile
    public static Collection<GameProfile> m_94590_(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException { // getGameProfiles
        return ctx.getArgument(name, Result.class).m_6256_(ctx.getSource());
    }

    @Override public Result parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            EntitySelector selector = EntityArgument.read(reader);
            if (selector.m_121141_() && !selector.m_121142_()) { reader.setCursor(start); throw ONLY_PLAYERS.createWithContext(reader); }
            return source -> {
                List<ServerPlayer> players = selector.m_121166_(source);
                if (players.isEmpty()) throw EntityArgument.error("argument.entity.notfound.player", "No player was found").create();
                List<GameProfile> out = new ArrayList<>();
                for (ServerPlayer p : players) out.add(p.m_36316_());
                return out;
            };
        }
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        String name = reader.getString().substring(start, reader.getCursor());
        return source -> {
            ServerPlayer online = source.m_81377_().m_6846_().m_11255_(name);
            if (online != null) return List.of(online.m_36316_());
            return List.of(source.m_81377_().m_129927_().m_10996_(name).orElseThrow(UNKNOWN_PLAYER::create));
        };
    }

    @Override public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        // In this stub the four selectors are always offered. The game suggests selectors only to
        // sources with permission level 2, and it returns no suggestions for sources that are not
        // SharedSuggestionProvider, while this stub still offers these four.
        List<String> options = new ArrayList<>(List.of("@p", "@a", "@r", "@s"));
        if (context.getSource() instanceof SharedSuggestionProvider source) options.addAll(source.m_5982_());
        return SharedSuggestionProvider.m_82970_(options, builder);
    }

    @FunctionalInterface
    public interface Result {
        Collection<GameProfile> m_6256_(CommandSourceStack source) throws CommandSyntaxException;   // getNames
    }
}
