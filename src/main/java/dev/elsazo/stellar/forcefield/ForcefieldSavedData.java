/*
 * Persistent world data holding, per owner UUID, a BigInteger pool and sets of controller and pane
 * positions. forServer fetches the one instance from the data storage of the level m_129783_
 * returns, building it with load or the no-argument constructor. m_7176_ writes all owners that
 * hold something, and load rebuilds them. Only addToPool calls m_77762_ after a change; the
 * position sets are edited in place by whoever holds the OwnerData.
 */
package dev.elsazo.stellar.forcefield;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.NotNull;

public final class ForcefieldSavedData extends SavedData {
    private static final String DATA_NAME = "elsazo_forcefields";

    public static final int MAX_RANGE = 5;

    public static final class OwnerData {
        /**
         * BigInteger so the pool cannot overflow; it is saved as a decimal string.
         */
        public BigInteger pool = BigInteger.ZERO;
        public final Set<BlockPos> controllers = new HashSet<>();
        public final Set<BlockPos> panes = new HashSet<>();
    }

    /**
     * getOwners hands out this live map, so changes through it reach the saved data directly.
     */
    private final Map<UUID, OwnerData> owners = new HashMap<>();

    public static ForcefieldSavedData forServer(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(ForcefieldSavedData::load,
                ForcefieldSavedData::new, DATA_NAME);
    }

    public OwnerData getOrCreateOwner(UUID owner) {
        // Creates an empty entry on first lookup, so asking for an owner adds it; such empty
        // entries are skipped on save.
        return owners.computeIfAbsent(owner, k -> new OwnerData());
    }

    public Map<UUID, OwnerData> getOwners() {
        return owners;
    }

    public void addToPool(UUID owner, BigInteger amount) {
        OwnerData data = getOrCreateOwner(owner);
        // The amount is added with its sign, so a negative amount lowers the pool.
        data.pool = data.pool.add(amount);
        m_77762_();
    }

    @Override
    public @NotNull CompoundTag m_7176_(@NotNull CompoundTag tag) {
        ListTag ownerList = new ListTag();
        owners.forEach((owner, data) -> {
            // Owners with nothing stored are not written
            if (data.pool.signum() == 0 && data.controllers.isEmpty() && data.panes.isEmpty()) {
                return;
            }

            CompoundTag entry = new CompoundTag();
            entry.m_128362_("owner", owner);
            entry.m_128359_("pool", data.pool.toString());

            // Each position is packed into one long with m_121878_, and load unpacks it with
            // m_122022_, so the two must stay paired.
            long[] controllers = new long[data.controllers.size()];
            int idx = 0;
            for (BlockPos pos : data.controllers) {
                controllers[idx++] = pos.m_121878_();
            }

            entry.m_128365_("controllers", new LongArrayTag(controllers));

            long[] panes = new long[data.panes.size()];
            idx = 0;
            for (BlockPos pos : data.panes) {
                panes[idx++] = pos.m_121878_();
            }

            entry.m_128365_("panes", new LongArrayTag(panes));
            ownerList.add(entry);
        });
        tag.m_128365_("owners", ownerList);
        return tag;
    }

    public static ForcefieldSavedData load(CompoundTag tag) {
        ForcefieldSavedData data = new ForcefieldSavedData();
        // The cast below assumes every list element is a compound tag.
        for (Tag raw : tag.m_128437_("owners", 10)) {
            CompoundTag entry = (CompoundTag) raw;
            OwnerData owner = data.getOrCreateOwner(entry.m_128342_("owner"));
            // A malformed pool string falls back to zero instead of failing the whole load; for
            // example "abc" throws NumberFormatException and the pool becomes 0.
            try {
                owner.pool = new BigInteger(entry.m_128461_("pool"));
            } catch (NumberFormatException e) {
                owner.pool = BigInteger.ZERO;
            }

            // The sets absorb any duplicate positions in the arrays.
            for (long pos : entry.m_128467_("controllers")) {
                owner.controllers.add(BlockPos.m_122022_(pos));
            }

            for (long pos : entry.m_128467_("panes")) {
                owner.panes.add(BlockPos.m_122022_(pos));
            }
        }

        return data;
    }
}
