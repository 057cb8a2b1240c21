package dev.elsazo.stellar.guard;

import java.util.Locale;

/** Which entities a guard targets. */
public enum TargetMode {
    /** Everything that isn't an ally; also the fallback for unknown ordinals. */
    EVERYONE_NOT_ALLY,
    /** Players only. */
    PLAYERS_ONLY,
    /** Mobs only. */
    MOBS_ONLY,
    /** Only entities on a name list. */
    NAME_LIST;

    public TargetMode next() {
        TargetMode[] values = values();
        // NAME_LIST wraps back to EVERYONE_NOT_ALLY.
        return values[(ordinal() + 1) % values.length];
    }

    public static TargetMode byOrdinal(int ordinal) {
        TargetMode[] values = values();
        // Negative or too-large ordinals fall back to EVERYONE_NOT_ALLY.
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : EVERYONE_NOT_ALLY;
    }

    public String key() {
        // For example, gui.elsazo.barracks.mode.players_only.
        return "gui.elsazo.barracks.mode." + name().toLowerCase(Locale.ROOT);
    }
}
