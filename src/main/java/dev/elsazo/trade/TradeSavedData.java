/*
 * Keeps live trades and undelivered items in the overworld's saved-data storage, so they survive a
 * restart. Each SavedSession holds the dimension, every block its bubble replaced (with state and
 * optional block-entity tag), both player ids and both offers. pendingOffers maps a player id to
 * the items still owed to that player. The save override turns the two collections into one
 * compound with Live and Pending lists, and load rebuilds them in the same shape.
 */
package dev.elsazo.trade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Saves the trades that are live, together with the blocks their bubble replaced, and the items
 * still waiting to go back to their owners.
 */
public class TradeSavedData extends SavedData {

    private static final String DATA_NAME = "elsazo_trade";

    record SavedSession(ResourceKey<Level> level, List<TradeManager.BlockSnapshot> bubble, UUID playerA,
            @Nullable UUID playerB, List<ItemStack> offerA, List<ItemStack> offerB) {
        @Nullable
        public UUID playerB() {
            return playerB;
        }
    }

    /**
     * Written out in full on every save, one compound per session in list order.
     */
    final List<SavedSession> sessions = new ArrayList<>();
    /**
     * Keyed by owner id. A list may sit in the map empty, but empty lists are skipped on save.
     */
    final Map<UUID, List<ItemStack>> pendingOffers = new HashMap<>();

    public static TradeSavedData getOrCreate(final MinecraftServer server) {
        // Always stored on the overworld under the one name, whatever dimension a trade is in.
        // load runs when saved data exists; otherwise a new empty instance is made.
        return server.m_129783_().m_8895_().m_164861_(
                TradeSavedData::load, TradeSavedData::new, DATA_NAME);
    }

    List<ItemStack> getPendingItems(final UUID uuid) {
        // Creates and stores an empty list on first use, so callers can add to the returned list
        // and the map holds the change.
        return pendingOffers.computeIfAbsent(uuid, u -> new ArrayList<>());
    }

    // -----------------------------------------------------------------------------------------
    // serialization
    // -----------------------------------------------------------------------------------------

    private static ListTag saveItems(final List<ItemStack> items) {
        final ListTag list = new ListTag();
        for (final ItemStack stack : items) {
            // Each stack becomes its own compound, keeping list order.
            list.add(stack.m_41739_(new CompoundTag()));
        }
        return list;
    }

    private static List<ItemStack> loadItems(final ListTag list) {
        final List<ItemStack> items = new ArrayList<>();
        for (final Tag tag : list) {
            // Every element is a compound here because callers read these lists with type 10.
            items.add(ItemStack.m_41712_((CompoundTag) tag));
        }
        return items;
    }

    @NotNull
    @Override
    public CompoundTag m_7176_(@NotNull final CompoundTag tag) {
        final ListTag live = new ListTag();
        for (final SavedSession session : sessions) {
            final CompoundTag sessionTag = new CompoundTag();
            // The dimension is saved as its id string and rebuilt into a level key on load.
            sessionTag.m_128359_("Dim", session.level().m_135782_().toString());
            final ListTag blocks = new ListTag();
            for (final TradeManager.BlockSnapshot snapshot : session.bubble()) {
                final CompoundTag blockTag = new CompoundTag();
                // The position is packed into one long.
                blockTag.m_128356_("Pos", snapshot.pos().m_121878_());
                blockTag.m_128365_("State", NbtUtils.m_129202_(snapshot.state()));
                // Blocks without block-entity data leave BE out, and load turns a missing BE back
                // into null.
                if (snapshot.tag() != null) {
                    blockTag.m_128365_("BE", snapshot.tag());
                }
                blocks.add(blockTag);
            }
            sessionTag.m_128365_("Bubble", blocks);
            sessionTag.m_128362_("A", session.playerA());
            if (session.playerB() != null) {
                sessionTag.m_128362_("B", session.playerB());
            }
            sessionTag.m_128365_("OfferA", saveItems(session.offerA()));
            sessionTag.m_128365_("OfferB", saveItems(session.offerB()));
            live.add(sessionTag);
        }
        tag.m_128365_("Live", live);

        final ListTag pending = new ListTag();
        pendingOffers.forEach((uuid, items) -> {
            // Empty lists, such as those created by getPendingItems and never filled, leave no
            // entry.
            if (!items.isEmpty()) {
                final CompoundTag entry = new CompoundTag();
                entry.m_128362_("Owner", uuid);
                entry.m_128365_("Items", saveItems(items));
                pending.add(entry);
            }
        });
        tag.m_128365_("Pending", pending);
        return tag;
    }

    private static TradeSavedData load(final CompoundTag tag) {
        final TradeSavedData data = new TradeSavedData();
        // Type 10 asks for compound elements; a missing or differently typed list reads as empty,
        // so such a tag loads with no sessions.
        for (final Tag tagEntry : tag.m_128437_("Live", 10)) {
            final CompoundTag sessionTag = (CompoundTag) tagEntry;
            final List<TradeManager.BlockSnapshot> bubble = new ArrayList<>();
            for (final Tag blockEntry : sessionTag.m_128437_("Bubble", 10)) {
                final CompoundTag blockTag = (CompoundTag) blockEntry;
                // The state is resolved against the block registry, and BE is taken only when the
                // key exists.
                bubble.add(new TradeManager.BlockSnapshot(
                        BlockPos.m_122022_(blockTag.m_128454_("Pos")),
                        NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), blockTag.m_128469_("State")),
                        blockTag.m_128441_("BE") ? blockTag.m_128469_("BE") : null));
            }
            final ResourceKey<Level> levelKey = ResourceKey.m_135785_(
                    Registries.f_256858_, new ResourceLocation(sessionTag.m_128461_("Dim")));
            // B is read only when the key holds a UUID, mirroring the save that omits it for a
            // null player.
            data.sessions.add(new SavedSession(levelKey, bubble,
                    sessionTag.m_128342_("A"), sessionTag.m_128403_("B") ? sessionTag.m_128342_("B") : null,
                    loadItems(sessionTag.m_128437_("OfferA", 10)),
                    loadItems(sessionTag.m_128437_("OfferB", 10))));
        }

        for (final Tag entry : tag.m_128437_("Pending", 10)) {
            final CompoundTag entryTag = (CompoundTag) entry;
            // If two entries share an owner, put keeps the list read last.
            data.pendingOffers.put(entryTag.m_128342_("Owner"),
                    loadItems(entryTag.m_128437_("Items", 10)));
        }
        return data;
    }
}
