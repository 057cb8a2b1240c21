/*
 * Identifies a chest by owner, tier and per-tier index, and round-trips that triple through a tag;
 * ChestLocation and ClaimEntry embed it, and toString gives a compact tier#index@owner label.
 */
package dev.elsazo.data;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/** Идентификация сундука: владелец + тир + индекс внутри тира. Не зависит от позиции. */
public record ChestKey(UUID owner, ChestTier tier, int index) {
    public CompoundTag save(CompoundTag tag) {
        tag.m_128362_("owner", this.owner);
        tag.m_128359_("tier", this.tier.m_7912_());
        tag.m_128405_("index", this.index);
        return tag;
    }

    /**
     * A tier name that matches no tier loads as BASIC through ChestTier.byName instead of failing.
     */
    public static ChestKey load(CompoundTag tag) {
        return new ChestKey(
            tag.m_128342_("owner"),
            ChestTier.byName(tag.m_128461_("tier")),
            tag.m_128451_("index"));
    }

    @Override
    public String toString() {
        return this.tier.m_7912_() + "#" + this.index + "@" + this.owner;
    }
}
