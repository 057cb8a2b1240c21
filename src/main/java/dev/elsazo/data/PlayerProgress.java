package dev.elsazo.data;

import net.minecraft.nbt.CompoundTag;

/** Прогресс игрока: блокировка подбора, поставленная зона, выданный гайд. */
public final class PlayerProgress {
    public long pickupLockedUntil; // до какого момента подбор заблокирован
    public boolean everPlaced;     // хоть раз ставил зону
    public boolean gotGuide;       // гайд уже выдан

    public CompoundTag save(CompoundTag tag) {
        tag.m_128356_("pickupLockedUntil", this.pickupLockedUntil);
        tag.m_128379_("everPlaced", this.everPlaced);
        tag.m_128379_("gotGuide", this.gotGuide);
        return tag;
    }

    /**
     * Keys missing from an older tag load as 0 or false, the same values a new PlayerProgress
     * starts with.
     */
    public static PlayerProgress load(CompoundTag tag) {
        PlayerProgress progress = new PlayerProgress();
        progress.pickupLockedUntil = tag.m_128454_("pickupLockedUntil");
        progress.everPlaced = tag.m_128471_("everPlaced");
        progress.gotGuide = tag.m_128471_("gotGuide");
        return progress;
    }
}
