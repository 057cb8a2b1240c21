/*
 * Records one tracked book: its id, item info, owner, status and times, plus an optional holder
 * and home chest. write stores it in a compound tag and read rebuilds it, writing or reading the
 * optional parts only when they are present.
 */
package dev.elsazo.data;

import java.util.UUID;

import moze_intel.projecte.api.ItemInfo;

import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

/** One tracked book with its item, owner and status. */
public final class BookRow {

  public final UUID bookId;
  public final ItemInfo info;
  public UUID owner;
  public BookStatus status;
  public long timestamp;
  /**
   * The constructor does not set this, so it stays 0 until it is assigned or read back.
   */
  public long expiresTick;
  /** Who currently holds the book, if known. */
  @Nullable public UUID holder;
  /** The chest the book belongs to, if any. */
  @Nullable public ChestKey homeChest;

  public BookRow(UUID bookId, ItemInfo info, UUID owner, BookStatus status, long timestamp) {
    this.bookId = bookId;
    this.info = info;
    this.owner = owner;
    this.status = status;
    this.timestamp = timestamp;
  }

  public boolean isClaimed() {
    return status == BookStatus.CLAIMED;
  }

  public CompoundTag write(CompoundTag tag) {
    tag.m_128362_("id", bookId);
    tag.m_128365_("info", info.write(new CompoundTag()));
    tag.m_128362_("owner", owner);
    tag.m_128359_("status", status.name());
    tag.m_128356_("ts", timestamp);
    tag.m_128356_("expires", expiresTick);
    if (holder != null) tag.m_128362_("holder", holder);
    if (homeChest != null) tag.m_128365_("home", homeChest.write(new CompoundTag()));
    return tag;
  }

  @Nullable
  public static BookRow read(CompoundTag tag) {
    ItemInfo info = ItemInfo.read(tag.m_128469_("info"));
    // If the item info cannot be read, the whole row is dropped, so callers must handle a null
    // result.
    if (info == null) return null;
    // byName turns an unrecognized status string into CLAIMED rather than failing the read.
    BookRow row = new BookRow(
        tag.m_128342_("id"), info, tag.m_128342_("owner"),
        BookStatus.byName(tag.m_128461_("status")), tag.m_128454_("ts"));
    row.expiresTick = tag.m_128454_("expires");
    if (tag.m_128403_("holder")) row.holder = tag.m_128342_("holder");
    if (tag.m_128441_("home")) row.homeChest = ChestKey.read(tag.m_128469_("home"));
    return row;
  }
}
