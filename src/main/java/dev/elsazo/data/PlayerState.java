package dev.elsazo.data;

import net.minecraft.nbt.CompoundTag;

/**
 * Per-player facts the ledger keeps: a pickup lock and the onboarding latches.
 */
public final class PlayerState {

    public long pickupLockedUntilTick;

    /** Whether the player has ever placed a Core. */
    public boolean hasEverPlacedCore;

    /** Whether the player has been handed the Guide. */
    public boolean gotGuide;

    public CompoundTag write(CompoundTag tag) {
        // Saved keys differ from the field names. Fields can be renamed, but the keys must match
        // read().
        tag.m_128356_("pickupLockedUntil", pickupLockedUntilTick);
        tag.m_128379_("everPlaced", hasEverPlacedCore);
        tag.m_128379_("gotGuide", gotGuide);
        return tag;
    }

    public static PlayerState read(CompoundTag tag) {
        PlayerState s = new PlayerState();
        s.pickupLockedUntilTick = tag.m_128454_("pickupLockedUntil");
        s.hasEverPlacedCore = tag.m_128471_("everPlaced");
        s.gotGuide = tag.m_128471_("gotGuide");
        return s;
    }
}
