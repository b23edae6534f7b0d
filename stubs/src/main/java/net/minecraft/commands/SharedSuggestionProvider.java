// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import net.minecraft.resources.ResourceLocation;

/** What a command source offers to suggestions, and the shared suggestion helpers. */
public interface SharedSuggestionProvider {
    Collection<String> m_5982_();                                                         // getOnlinePlayerNames

    /** True when {@code input} starts {@code candidate} or one of its words (after '_', '/', '.', ':'). */
    static boolean m_82949_(String input, String candidate) {                             // matchesSubStr
        for (int i = 0; !candidate.startsWith(input, i); i++) {
            int next = -1;
            for (char c : new char[] {'_', '/', '.', ':'}) { int at = candidate.indexOf(c, i); if (at >= 0 && (next < 0 || at < next)) next = at; }
            if (next < 0) return false;
            i = next;
        }
        return true;
    }

    static CompletableFuture<Suggestions> m_82981_(Stream<String> values, SuggestionsBuilder builder) {   // suggest
        String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
        values.filter(v -> m_82949_(remaining, v.toLowerCase(Locale.ROOT))).forEach(builder::suggest);
        return builder.buildFuture();
    }
    static CompletableFuture<Suggestions> m_82970_(Iterable<String> values, SuggestionsBuilder builder) { // suggest
        return m_82981_(StreamSupport.stream(values.spliterator(), false), builder);
    }
    static CompletableFuture<Suggestions> m_82967_(String[] values, SuggestionsBuilder builder) {         // suggest
        return m_82981_(Arrays.stream(values), builder);
    }

    /** Ids match by their full text, or by their path alone in the minecraft namespace. */
    static CompletableFuture<Suggestions> m_82957_(Stream<ResourceLocation> ids, SuggestionsBuilder builder) { // suggestResource
        String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
        ids.forEach(id -> {
            if (m_82949_(remaining, id.toString()) || id.m_135827_().equals("minecraft") && m_82949_(remaining, id.m_135815_()))
                builder.suggest(id.toString());
        });
        return builder.buildFuture();
    }
    static CompletableFuture<Suggestions> m_82926_(Iterable<ResourceLocation> ids, SuggestionsBuilder builder) { // suggestResource
        return m_82957_(StreamSupport.stream(ids.spliterator(), false), builder);
    }
}
