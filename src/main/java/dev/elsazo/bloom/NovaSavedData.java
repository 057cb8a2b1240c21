/*
 * Keeps a persistent table of Nova Star records under "elsazo_nova", keyed by a random star id,
 * each with an optional holder UUID and a non-negative long EMC amount. The package-level methods
 * create, setHolder, addEmc and remove change single records. The public methods sumEmc and
 * extractEmc add up or drain every star held by one player, skipping any excluded ids. Each change
 * marks the data dirty so it is saved.
 */
package dev.elsazo.bloom;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Persistent EMC instances represented by physical Nova Stars. */
public final class NovaSavedData extends SavedData {
    private static final String DATA_NAME = "elsazo_nova";

    /**
     * Mutable record whose fields are package-private, so this class edits them in place without
     * replacing the map value.
     */
    public static final class NovaEntry {
        @Nullable UUID holder;
        long emc;

        NovaEntry(@Nullable UUID holder, long emc) {
            this.holder = holder;
            this.emc = emc;
        }

        public @Nullable UUID getHolder() {
            return this.holder;
        }

        public long getEmc() {
            return this.emc;
        }
    }

    private final Map<UUID, NovaEntry> entries = new HashMap<>();

    public static NovaSavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(NovaSavedData::load, NovaSavedData::new, DATA_NAME);
    }

    UUID create(@Nullable UUID holder, long emc) {
        UUID starId = UUID.randomUUID();
        // A negative starting amount is stored as 0.
        this.entries.put(starId, new NovaEntry(holder, Math.max(0L, emc)));
        this.m_77762_();
        return starId;
    }

    public @Nullable NovaEntry getEntry(UUID starId) {
        return this.entries.get(starId);
    }

    void setHolder(UUID starId, UUID holder) {
        NovaEntry entry = this.entries.get(starId);
        // holder must be non-null because equals is called on it; the data is marked dirty only
        // when the holder changes.
        if (entry != null && !holder.equals(entry.holder)) {
            entry.holder = holder;
            this.m_77762_();
        }
    }

    long addEmc(UUID starId, long delta) {
        NovaEntry entry = this.entries.get(starId);
        if (entry == null) {
            return 0L;
        }
        // Saturating update: an add that would overflow stops at Long.MAX_VALUE, and a subtraction
        // floors at 0. Example: emc 100 with delta -250 gives 0, and MAX_VALUE-5 with delta 10
        // gives MAX_VALUE.
        long next = delta > 0 && entry.emc > Long.MAX_VALUE - delta
                ? Long.MAX_VALUE
                : Math.max(0L, entry.emc + delta);
        if (next != entry.emc) {
            entry.emc = next;
            this.m_77762_();
        }
        // Returns the new amount, or 0 for an unknown id, which looks the same as an empty star.
        return next;
    }

    void remove(UUID starId) {
        if (this.entries.remove(starId) != null) {
            this.m_77762_();
        }
    }

    public BigInteger sumEmc(UUID playerId, java.util.Set<UUID> excluded) {
        BigInteger sum = BigInteger.ZERO;
        for (Map.Entry<UUID, NovaEntry> entry : this.entries.entrySet()) {
            if (playerId.equals(entry.getValue().holder) && !excluded.contains(entry.getKey())) {
                // BigInteger keeps the total exact even when many stars sit near Long.MAX_VALUE.
                sum = sum.add(BigInteger.valueOf(entry.getValue().emc));
            }
        }
        return sum;
    }

    public BigInteger extractEmc(UUID playerId, @Nullable BigInteger limit, java.util.Set<UUID> excluded) {
        BigInteger extracted = BigInteger.ZERO;
        for (Map.Entry<UUID, NovaEntry> entry : this.entries.entrySet()) {
            NovaEntry nova = entry.getValue();
            if (!playerId.equals(nova.holder) || excluded.contains(entry.getKey()) || nova.emc <= 0L) {
                continue;
            }
            // A null limit drains each star fully; otherwise each star gives up at most what is
            // still needed. Example: limit 500 with stars of 300 and 400 takes 300, then 200, then
            // stops at take 0. HashMap order decides which star is drained first.
            long take = limit == null
                    ? nova.emc
                    : limit.subtract(extracted).min(BigInteger.valueOf(nova.emc)).longValue();
            if (take <= 0L) {
                break;
            }
            nova.emc -= take;
            extracted = extracted.add(BigInteger.valueOf(take));
            this.m_77762_();
        }
        return extracted;
    }

    @Override
    public @NotNull CompoundTag m_7176_(@NotNull CompoundTag tag) {
        ListTag list = new ListTag();
        this.entries.forEach((starId, entry) -> {
            CompoundTag compound = new CompoundTag();
            compound.m_128362_("id", starId);
            // The holder key is written only when present, and load maps its absence back to null.
            if (entry.holder != null) {
                compound.m_128362_("holder", entry.holder);
            }
            compound.m_128356_("emc", entry.emc);
            list.add(compound);
        });
        tag.m_128365_("stars", list);
        return tag;
    }

    private static NovaSavedData load(CompoundTag tag) {
        NovaSavedData data = new NovaSavedData();
        ListTag list = tag.m_128437_("stars", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            data.entries.put(
                    entry.m_128342_("id"),
                    new NovaEntry(entry.m_128403_("holder") ? entry.m_128342_("holder") : null, entry.m_128454_("emc")));
        }
        return data;
    }
}
