// Stand-in for Brigadier's SuggestionsBuilder: real behaviour, written from this mod's calls.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    private final String input;
    private final String inputLowerCase;
    private final int start;
    private final String remaining;
    private final String remainingLowerCase;
    private final List<Suggestion> result = new ArrayList<>();

    public SuggestionsBuilder(String input, String inputLowerCase, int start) {
        this.input = input;
        this.inputLowerCase = inputLowerCase;
        this.start = start;
        this.remaining = input.substring(start);
        this.remainingLowerCase = inputLowerCase.substring(start);
    }

    public SuggestionsBuilder(String input, int start) { this(input, input.toLowerCase(java.util.Locale.ROOT), start); }

    public String getInput() { return input; }
    public int getStart() { return start; }
    public String getRemaining() { return remaining; }
    public String getRemainingLowerCase() { return remainingLowerCase; }

    public Suggestions build() { return Suggestions.create(input, result); }
    public CompletableFuture<Suggestions> buildFuture() { return CompletableFuture.completedFuture(build()); }

    public SuggestionsBuilder suggest(String text) {
        if (text.equals(remaining)) return this;
        result.add(new Suggestion(StringRange.between(start, input.length()), text));
        return this;
    }
    /**
     * Brigadier adds an IntegerSuggestion here, which orders by number; this plain Suggestion
     * orders by text, so 10 sorts before 9.
     */
    public SuggestionsBuilder suggest(int value) { result.add(new Suggestion(StringRange.between(start, input.length()), Integer.toString(value))); return this; }
    /**
     * Drops the tooltip; Brigadier keeps it on the suggestion.
     */
    public SuggestionsBuilder suggest(String text, com.mojang.brigadier.Message tooltip) { return suggest(text); }
    public SuggestionsBuilder add(SuggestionsBuilder other) { result.addAll(other.result); return this; }
    public SuggestionsBuilder createOffset(int start) { return new SuggestionsBuilder(input, inputLowerCase, start); }
    public SuggestionsBuilder restart() { return createOffset(start); }
}
