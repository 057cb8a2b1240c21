// Stand-in for Minecraft's SharedSuggestionProvider: real behaviour, written from this mod's calls.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

/**
 * Only two abstract methods here; Minecraft's interface declares more, such as team names, sounds,
 * recipe names and registry access.
 */
public interface SharedSuggestionProvider {
    /** getOnlinePlayerNames */
    Collection<String> m_5982_();

    /** hasPermission */
    boolean m_6761_(int level);

    /** suggest(iterable) */
    static CompletableFuture<Suggestions> m_82970_(Iterable<String> values, SuggestionsBuilder builder) {
        String rem = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String v : values) if (m_82954_(rem, v.toLowerCase(Locale.ROOT))) builder.suggest(v);
        return builder.buildFuture();
    }
    /** suggest(stream) */
    static CompletableFuture<Suggestions> m_82981_(Stream<String> values, SuggestionsBuilder builder) {
        String rem = builder.getRemaining().toLowerCase(Locale.ROOT);
        values.filter(v -> m_82954_(rem, v.toLowerCase(Locale.ROOT))).forEach(builder::suggest);
        return builder.buildFuture();
    }
    /** suggest(array) */
    static CompletableFuture<Suggestions> m_82967_(String[] values, SuggestionsBuilder builder) { return m_82981_(Stream.of(values), builder); }
    /** matchesSubStr */
    static boolean m_82954_(String input, String candidate) {
        for (int i = 0; !candidate.startsWith(input, i); i++) {
            i = candidate.indexOf('_', i);
            if (i < 0) return false;
        }
        return true;
    }
}
