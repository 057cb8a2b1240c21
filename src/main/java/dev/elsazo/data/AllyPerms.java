/*
 * Holds one ally's permissions on a core: a display name, a chest-tier ceiling and four yes/no
 * rights. A copy method duplicates them, and write and read are a matching pair that store and
 * restore them under fixed tag keys.
 */
package dev.elsazo.data;

import net.minecraft.nbt.CompoundTag;

public final class AllyPerms {

  /** Last-known name, for display. */
  public String name;
  /** Highest chest tier this ally may open, as tier ordinal + 1 (0 = cannot open). */
  public int chestTier;
  public boolean enterWard;
  public boolean breakBlocks;
  public boolean interact;
  public boolean attack;

  public AllyPerms(String name) {
    this.name = name;
  }

  /**
   * Returns an independent copy. Every field is a primitive or a String, so changing the copy
   * leaves this object untouched.
   */
  public AllyPerms copy() {
    AllyPerms p = new AllyPerms(this.name);
    p.chestTier = this.chestTier;
    p.enterWard = this.enterWard;
    p.breakBlocks = this.breakBlocks;
    p.interact = this.interact;
    p.attack = this.attack;
    return p;
  }

  public boolean mayOpen(ChestTier tier) {
    // Example: a tier with ordinal 2 needs a chestTier of at least 3, and a chestTier of 0 fails
    // for every tier.
    return chestTier >= tier.ordinal() + 1;
  }

  public CompoundTag write(CompoundTag tag) {
    tag.m_128359_("name", name);
    tag.m_128405_("chest", chestTier);
    tag.m_128379_("enter", enterWard);
    tag.m_128379_("break", breakBlocks);
    tag.m_128379_("interact", interact);
    tag.m_128379_("attack", attack);
    return tag;
  }

  public static AllyPerms read(CompoundTag tag) {
    AllyPerms p = new AllyPerms(tag.m_128461_("name"));
    p.chestTier = tag.m_128451_("chest");
    p.enterWard = tag.m_128471_("enter");
    p.breakBlocks = tag.m_128471_("break");
    p.interact = tag.m_128471_("interact");
    p.attack = tag.m_128471_("attack");
    return p;
  }
}
