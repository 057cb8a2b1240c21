package dev.elsazo.data;

import net.minecraft.nbt.CompoundTag;

/**
 * Права союзника в зоне владельца.
 *
 * chestTier — наивысший доступный тир сундука (0 — ни одного).
 * storageTier — то же для хранилищ, 0..3.
 */
public final class AccessSettings {
    public static final int TIER_BASIC = 1;   // basic — 5 сл.
    public static final int TIER_CRYSTAL = 2; // crystal — 50 сл.
    public static final int TIER_GOD = 3;     // god — 100 сл.

    public String label;        // имя союзника
    public int chestTier;       // наивысший доступный тир сундука (0 — ни одного)
    public int storageTier;     // наивысший доступный тир хранилища, 0..3 (0 — не видит)
    public boolean enterAllowed;
    public boolean breakAllowed;
    public boolean interactAllowed;
    public boolean attackAllowed;

    public AccessSettings(String label) {
        this.label = label;
    }

    /**
     * Copies every field one by one; a new field must be added here as well as in save and load.
     */
    public AccessSettings copy() {
        AccessSettings settings = new AccessSettings(this.label);
        settings.chestTier = this.chestTier;
        settings.storageTier = this.storageTier;
        settings.enterAllowed = this.enterAllowed;
        settings.breakAllowed = this.breakAllowed;
        settings.interactAllowed = this.interactAllowed;
        settings.attackAllowed = this.attackAllowed;
        return settings;
    }

    /** Разрешён ли этот тир сундука союзнику. */
    public boolean canAccess(ChestTier tier) {
        // The tier number is the ChestTier order plus one. A chestTier of 2 grants BASIC and
        // CRYSTAL but not GOD, and 0 grants none. Reordering ChestTier changes who can open what.
        return this.chestTier >= tier.ordinal() + 1;
    }

    /**
     * Writes into the given tag, which ZoneState then extends with the ally's "id" key.
     */
    public CompoundTag save(CompoundTag tag) {
        tag.m_128359_("name", this.label);
        tag.m_128405_("chest", this.chestTier);
        tag.m_128405_("storage", this.storageTier);
        tag.m_128379_("enter", this.enterAllowed);
        tag.m_128379_("break", this.breakAllowed);
        tag.m_128379_("interact", this.interactAllowed);
        tag.m_128379_("attack", this.attackAllowed);
        return tag;
    }

    public static AccessSettings load(CompoundTag tag) {
        AccessSettings settings = new AccessSettings(tag.m_128461_("name"));
        settings.chestTier = tag.m_128451_("chest");
        // clamp to 0..3 keeps old/corrupt values sane
        settings.storageTier = Math.max(0, Math.min(3, tag.m_128451_("storage")));
        settings.enterAllowed = tag.m_128471_("enter");
        settings.breakAllowed = tag.m_128471_("break");
        settings.interactAllowed = tag.m_128471_("interact");
        settings.attackAllowed = tag.m_128471_("attack");
        return settings;
    }
}
