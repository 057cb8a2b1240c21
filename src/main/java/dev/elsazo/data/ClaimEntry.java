/*
 * Records one ownership claim on an item: a fixed claim id and item, plus an owner, status,
 * timestamps, an optional holder and an optional home chest that can all change. save and load
 * round-trip it through a tag, nesting the item under "info" and the home chest key under "home".
 */
package dev.elsazo.data;

import java.util.UUID;

import moze_intel.projecte.api.ItemInfo;

import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

/**
 * Запись о владении предметом (claim): предмет, владелец, статус и время.
 */
public final class ClaimEntry {
    public final UUID claimId;
    public final ItemInfo item;
    public UUID ownerId;
    public ClaimStatus status;
    public long timestamp;
    /**
     * Not set by the constructor, so it stays 0 until assigned; load restores it from "expires".
     */
    public long expiresAt;
    @Nullable
    public UUID holderId;
    @Nullable
    public ChestKey home;

    public ClaimEntry(UUID claimId, ItemInfo item, UUID ownerId, ClaimStatus status, long timestamp) {
        this.claimId = claimId;
        this.item = item;
        this.ownerId = ownerId;
        this.status = status;
        this.timestamp = timestamp;
    }

    /** Статус CLAIMED. */
    public boolean isClaimed() {
        return status == ClaimStatus.CLAIMED;
    }

    public CompoundTag save(CompoundTag tag) {
        tag.m_128362_("id", this.claimId);
        tag.m_128365_("info", this.item.write(new CompoundTag()));
        tag.m_128362_("owner", this.ownerId);
        tag.m_128359_("status", this.status.name());
        tag.m_128356_("ts", this.timestamp);
        tag.m_128356_("expires", this.expiresAt);
        // holder and home are written only when non-null, so load has to check for them and leaves
        // each one null when its key is absent.
        if (this.holderId != null) tag.m_128362_("holder", this.holderId);
        if (this.home != null) tag.m_128365_("home", this.home.save(new CompoundTag()));
        return tag;
    }

    @Nullable
    public static ClaimEntry load(CompoundTag tag) {
        ItemInfo info = ItemInfo.read(tag.m_128469_("info"));
        if (info == null) return null; // предмет не распознан — запись пропускается
        ClaimEntry entry = new ClaimEntry(
            tag.m_128342_("id"),
            info,
            tag.m_128342_("owner"),
            ClaimStatus.byName(tag.m_128461_("status")),
            tag.m_128454_("ts"));
        entry.expiresAt = tag.m_128454_("expires");
        if (tag.m_128403_("holder")) entry.holderId = tag.m_128342_("holder");
        if (tag.m_128441_("home")) entry.home = ChestKey.load(tag.m_128469_("home"));
        return entry;
    }
}
