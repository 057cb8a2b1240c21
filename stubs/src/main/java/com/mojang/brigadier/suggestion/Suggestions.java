// Stand-in for Brigadier's Suggestions: real behaviour, written from this mod's calls.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private static final Suggestions EMPTY = new Suggestions(StringRange.at(0), List.of());
    private final StringRange range;
    private final List<Suggestion> suggestions;

    public Suggestions(StringRange range, List<Suggestion> suggestions) { this.range = range; this.suggestions = suggestions; }

    public StringRange getRange() { return range; }
    public List<Suggestion> getList() { return suggestions; }
    public boolean isEmpty() { return suggestions.isEmpty(); }

    public static CompletableFuture<Suggestions> empty() { return CompletableFuture.completedFuture(EMPTY); }

    public static Suggestions merge(String command, Collection<Suggestions> input) {
        List<Suggestion> all = new ArrayList<>();
        for (Suggestions s : input) all.addAll(s.getList());
        return create(command, all);
    }

    public static Suggestions create(String command, Collection<Suggestion> suggestions) {
        if (suggestions.isEmpty()) return EMPTY;
        int start = Integer.MAX_VALUE, end = Integer.MIN_VALUE;
        for (Suggestion s : suggestions) { start = Math.min(s.getRange().getStart(), start); end = Math.max(s.getRange().getEnd(), end); }
        // Unlike Brigadier, ranges are not widened to the merged one, only repeats of one object
        // are dropped, and sorting is case-sensitive.
        List<Suggestion> sorted = new ArrayList<>(new java.util.LinkedHashSet<>(suggestions));
        java.util.Collections.sort(sorted);
        return new Suggestions(new StringRange(start, end), sorted);
    }
}
