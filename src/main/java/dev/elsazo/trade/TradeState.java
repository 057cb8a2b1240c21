/*
 * Keeps in-progress trade sessions and items waiting for their owners as world saved data. Each
 * live entry holds a dimension, a list of saved blocks with optional block-entity data, the two
 * participants and each side's offered stacks. m_7176_ writes all of this to NBT and load rebuilds
 * it from the same keys, so a key changed in one place must change in the other.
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
 * Saved trade state: live sessions with their stored block bubble and both offers,
 * and pending item lists per owner.
 */
public class TradeState extends SavedData {

    private static final String NAME = "elsazo_trade";

    /**
     * One session. b is nullable, so a session can exist with only its first participant; offerA
     * belongs to a and offerB to b.
     */
    record Live(ResourceKey<Level> dim, List<TradeService.Saved> bubble, UUID a,
                @Nullable UUID b, List<ItemStack> offerA, List<ItemStack> offerB) {
        @Nullable
        public UUID b() {
            return b;
        }
    }

    final List<Live> live = new ArrayList<>();
    /**
     * Items owed to each player, keyed by UUID.
     */
    final Map<UUID, List<ItemStack>> pending = new HashMap<>();

    /**
     * Returns the stored instance under NAME, calling load when saved data exists and the
     * no-argument constructor otherwise.
     */
    public static TradeState get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(TradeState::load, TradeState::new, NAME);
    }

    /**
     * The first request for an owner creates and stores an empty list, so items a caller adds to
     * the returned list are kept.
     */
    List<ItemStack> pending(UUID owner) {
        return pending.computeIfAbsent(owner, k -> new ArrayList<>());
    }

    /**
     * Each stack becomes its own compound tag in list order, and the reader below restores them in
     * that same order.
     */
    private static ListTag items(List<ItemStack> list) {
        ListTag out = new ListTag();
        for (ItemStack s : list) out.add(s.m_41739_(new CompoundTag()));
        return out;
    }

    private static List<ItemStack> items(ListTag tag) {
        List<ItemStack> out = new ArrayList<>();
        for (Tag t : tag) out.add(ItemStack.m_41712_((CompoundTag) t));
        return out;
    }

    @Override
    public @NotNull CompoundTag m_7176_(@NotNull CompoundTag tag) {
        ListTag ll = new ListTag();
        for (Live l : live) {
            CompoundTag t = new CompoundTag();
            // The dimension is stored as its location string and rebuilt into a level key by load.
            t.m_128359_("Dim", l.dim().m_135782_().toString());
            ListTag bubble = new ListTag();
            for (TradeService.Saved s : l.bubble()) {
                CompoundTag b = new CompoundTag();
                // The position is packed into one long, which load unpacks with the matching
                // BlockPos call.
                b.m_128356_("Pos", s.pos().m_121878_());
                b.m_128365_("State", NbtUtils.m_129202_(s.state()));
                // BE is written only for blocks that carried block-entity data, and load checks
                // for the key before reading it.
                if (s.be() != null) b.m_128365_("BE", s.be());
                bubble.add(b);
            }
            t.m_128365_("Bubble", bubble);
            t.m_128362_("A", l.a());
            // B is left out while the session has no second participant, and load then leaves b
            // null.
            if (l.b() != null) t.m_128362_("B", l.b());
            t.m_128365_("OfferA", items(l.offerA()));
            t.m_128365_("OfferB", items(l.offerB()));
            ll.add(t);
        }
        tag.m_128365_("Live", ll);

        ListTag pl = new ListTag();
        pending.forEach((id, list) -> {
            // Owners with nothing pending are skipped, so empty lists created by pending(owner) do
            // not pile up in the save.
            if (list.isEmpty()) return;
            CompoundTag t = new CompoundTag();
            t.m_128362_("Owner", id);
            t.m_128365_("Items", items(list));
            pl.add(t);
        });
        tag.m_128365_("Pending", pl);
        return tag;
    }

    private static TradeState load(CompoundTag tag) {
        TradeState st = new TradeState();
        // Asking for list type 10 returns only compound entries, which keeps the casts below
        // valid.
        for (Tag tagEntry : tag.m_128437_("Live", 10)) {
            CompoundTag t = (CompoundTag) tagEntry;
            List<TradeService.Saved> bubble = new ArrayList<>();
            for (Tag bubbleEntry : t.m_128437_("Bubble", 10)) {
                CompoundTag b = (CompoundTag) bubbleEntry;
                // Each block is rebuilt from its packed position, a block state read through a
                // registry lookup, and the BE tag if one was saved.
                bubble.add(new TradeService.Saved(
                        BlockPos.m_122022_(b.m_128454_("Pos")),
                        NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), b.m_128469_("State")),
                        b.m_128441_("BE") ? b.m_128469_("BE") : null));
            }
            ResourceKey<Level> dim = ResourceKey.m_135785_(Registries.f_256858_,
                    new ResourceLocation(t.m_128461_("Dim")));
            st.live.add(new Live(dim, bubble, t.m_128342_("A"),
                    t.m_128403_("B") ? t.m_128342_("B") : null,
                    items(t.m_128437_("OfferA", 10)), items(t.m_128437_("OfferB", 10))));
        }
        for (Tag tagEntry : tag.m_128437_("Pending", 10)) {
            CompoundTag t = (CompoundTag) tagEntry;
            // put overwrites, so if an owner appeared twice the later entry would win.
            st.pending.put(t.m_128342_("Owner"), items(t.m_128437_("Items", 10)));
        }
        return st;
    }
}
