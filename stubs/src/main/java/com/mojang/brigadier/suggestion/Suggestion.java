// Stand-in for Brigadier's Suggestion: real behaviour, written from this mod's calls.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

public class Suggestion implements Comparable<Suggestion> {
    private final StringRange range;
    private final String text;

    public Suggestion(StringRange range, String text) { this.range = range; this.text = text; }

    public StringRange getRange() { return range; }
    public String getText() { return text; }
    public String apply(String input) { return input.substring(0, range.getStart()) + text + input.substring(range.getEnd()); }
    @Override public int compareTo(Suggestion o) { return text.compareTo(o.text); }
    /**
     * Gives bare text; Brigadier's toString also shows range and tooltip.
     */
    @Override public String toString() { return text; }
}
