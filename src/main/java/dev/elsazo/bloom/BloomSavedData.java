/*
 * Keeps a persistent map of placed Starblooms, each with its dimension, position, owner and
 * clamped level, stored under "elsazo_blooms" and fetched or created through get. Entries are
 * keyed by dimension id plus packed position, so a second put at the same spot replaces the first.
 * A static tick handler acts only in the END phase when the server counter is a multiple of 20. On
 * every 200th count it first prunes stale entries, then it collects the distinct owners and
 * credits each one with bonusEmc, which sums the rates of at most six of that owner's blooms
 * inside their zone. Every mutation calls m_77762_ so the store is written back.
 */
package dev.elsazo.bloom;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import dev.elsazo.data.ZoneManager;
import dev.elsazo.data.ZoneState;
import dev.elsazo.projecte.EmcKnowledgeManager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Server-side registry of every Starbloom in the world.
 *
 * Every second the server pays each owner the EMC of their blooms that lie inside their zone.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class BloomSavedData extends SavedData {
    private static final String DATA_NAME = "elsazo_blooms";

    /**
     * A single registered bloom.
     */
    public record BloomEntry(ResourceKey<Level> dimension, BlockPos pos, UUID owner, int level) {
    }

    /**
     * Insertion order matters: bonusEmc pays the first six qualifying blooms in this order, and
     * re-putting an existing key keeps its original place.
     */
    private final Map<String, BloomEntry> entries = new LinkedHashMap<>();

    public static BloomSavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(BloomSavedData::load, BloomSavedData::new, DATA_NAME);
    }

    /**
     * Dimension location, a bar, then the packed position, so the same coordinates in two
     * dimensions give two separate keys.
     */
    private static String keyOf(ResourceKey<Level> dim, BlockPos pos) {
        return dim.m_135782_() + "|" + pos.m_121878_();
    }

    public void put(ResourceKey<Level> dim, BlockPos pos, UUID owner, int level) {
        // The level is clamped before storing, so out-of-range callers cannot save an invalid
        // level.
        this.entries.put(keyOf(dim, pos), new BloomEntry(dim, pos.m_7949_(), owner, StarbloomLevel.clampLevel(level)));
        this.m_77762_();
    }

    public void remove(ResourceKey<Level> dim, BlockPos pos) {
        // Marks the data dirty only when an entry was actually present.
        if (this.entries.remove(keyOf(dim, pos)) != null) {
            this.m_77762_();
        }
    }

    public @Nullable BloomEntry find(ResourceKey<Level> dim, BlockPos pos) {
        return this.entries.get(keyOf(dim, pos));
    }

    /**
     * All blooms registered to a player.
     */
    public List<BloomEntry> entriesOf(UUID owner) {
        // Linear scan over all entries; returns a new, possibly empty list.
        List<BloomEntry> out = new ArrayList<>();
        for (BloomEntry e : this.entries.values()) {
            if (e.owner().equals(owner)) {
                out.add(e);
            }
        }
        return out;
    }

    /**
     * Raw EMC rate one owner's registered blooms pay per second.
     */
    public long bonusEmc(MinecraftServer server, UUID owner) {
        ZoneState zone = ZoneManager.get(server).getZone(owner);
        // An owner without a zone earns nothing, whatever blooms they have.
        if (zone == null) {
            return 0L;
        }

        long total = 0L;
        int payingBlooms = 0;
        for (BloomEntry entry : this.entries.values()) {
            // Blooms owned by others, in another dimension or outside the zone are skipped without
            // using up the cap. Example: eight blooms in the zone pay only the first six in map
            // order.
            if (!entry.owner().equals(owner)
                    || !zone.dimension.equals(entry.dimension())
                    || !zone.isWithinZone(entry.pos())
                    || payingBlooms >= 6) {
                continue;
            }
            total += StarbloomLevel.getEmcRate(entry.level());
            payingBlooms++;
        }
        return total;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Both checks must pass, so the handler runs once per 20 counts and once per tick event at
        // most.
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % 20 != 0) {
            return;
        }
        MinecraftServer server = event.getServer();
        BloomSavedData data = get(server);
        if (data.entries.isEmpty()) {
            return;
        }

        // Prune periodically, not every payout: only blooms in actually-loaded chunks are checked.
        if (server.m_129921_() % 200 == 0) {
            data.removeInvalid(server);
        }

        // Used only as a set of distinct owners; the 0L values are never read.
        Map<UUID, Long> perPlayer = new HashMap<>();
        for (BloomEntry e : data.entries.values()) {
            perPlayer.putIfAbsent(e.owner(), 0L);
        }

        for (UUID owner : perPlayer.keySet()) {
            long gain = data.bonusEmc(server, owner);
            // Zero totals are not sent, so owners with no paying blooms cause no EMC call.
            if (gain > 0L) {
                EmcKnowledgeManager.addEmc(server, owner, BigInteger.valueOf(gain));
            }
        }
    }

    private void removeInvalid(MinecraftServer server) {
        // removeIf on the values view deletes from the backing map. An entry goes when its
        // dimension has no level, or when its chunk is loaded and the block there is no longer a
        // StarbloomBlock. Entries in unloaded chunks are kept.
        boolean removed = this.entries.values().removeIf(entry -> {
            ServerLevel level = server.m_129880_(entry.dimension());
            if (level == null) {
                return true;
            }
            // Only drop validation failures when the chunk is already loaded.
            return level.m_46749_(entry.pos()) && !(level.m_8055_(entry.pos()).m_60734_() instanceof StarbloomBlock);
        });
        if (removed) {
            this.m_77762_();
        }
    }

    @Override
    public @NotNull CompoundTag m_7176_(@NotNull CompoundTag tag) {
        ListTag list = new ListTag();
        for (BloomEntry e : this.entries.values()) {
            CompoundTag entryTag = new CompoundTag();
            entryTag.m_128359_("dim", e.dimension().m_135782_().toString());
            entryTag.m_128365_("pos", NbtUtils.m_129224_(e.pos()));
            entryTag.m_128362_("owner", e.owner());
            entryTag.m_128405_("level", e.level());
            list.add(entryTag);
        }
        tag.m_128365_("blooms", list);
        return tag;
    }

    private static BloomSavedData load(CompoundTag tag) {
        BloomSavedData data = new BloomSavedData();
        // Type id 10 selects compound-tag elements of the list.
        ListTag list = tag.m_128437_("blooms", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entryTag = list.m_128728_(i);
            // The key is rebuilt with keyOf, so find and remove match entries after a reload. The
            // level is clamped again on read.
            ResourceKey<Level> dim = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(entryTag.m_128461_("dim")));
            BlockPos pos = NbtUtils.m_129239_(entryTag.m_128469_("pos"));
            data.entries.put(keyOf(dim, pos), new BloomEntry(dim, pos, entryTag.m_128342_("owner"),
                    StarbloomLevel.clampLevel(entryTag.m_128451_("level"))));
        }
        return data;
    }
}
