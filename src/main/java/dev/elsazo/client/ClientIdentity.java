package dev.elsazo.client;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/** Client-side record of the local player's uuid. */
public final class ClientIdentity {
    @Nullable
    private static volatile UUID current;

    private ClientIdentity() {}

    public static void set(UUID id) { current = id; }

    /** True iff the local client is the player with this uuid (as last set). */
    public static boolean is(@Nullable UUID id) {
        // Read once, so the null check and equals use the same value.
        UUID c = current;
        // False when nothing has been set or id is null.
        return id != null && c != null && c.equals(id);
    }
}
