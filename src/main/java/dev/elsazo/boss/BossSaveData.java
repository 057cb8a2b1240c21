/*
 * Holds the per-world boss state in one saved object, which get fetches under the name
 * elsazo_bosses; m_7176_ writes it field by field and load rebuilds it from the same tag keys. The
 * schedule setters change one boss kind's clock or warning bits and then call m_77762_. track and
 * untrack call it too, but only when the gate map actually changes. Gates are keyed by dimension
 * and packed position, so tracking the same spot again replaces the earlier entry, and
 * findConflict drops stale gates while it scans. Writing to the public fields directly skips
 * m_77762_.
 */
package dev.elsazo.boss;

import dev.elsazo.data.ZoneState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Per-world saved state for the realm bosses: next-spawn clocks (with their
 * warning markers), the active fight, build markers, fighter-count overrides,
 * every registered gate (its owner and whether it is celestial), and stashed
 * return positions of players.
 */
public class BossSaveData extends SavedData {
    private static final String NAME = "elsazo_bosses";

    /**
     * The position is stored immutable (see track), so record equality compares gates by value.
     */
    public record Gate(ResourceKey<Level> dim, BlockPos pos, UUID owner, boolean celestial) {}
    public record RealmReturnPoint(ResourceKey<Level> dimension, double x, double y, double z, float yaw, boolean stashed) {}

    /**
     * Persisted under the tag key Scheduled.
     */
    public boolean initialized;
    public long stellariteNext;
    public long celestiumNext;
    /**
     * Warning bits for the current stellarite clock; setNextTime sets them back to 0 each time it
     * stores a new time.
     */
    public int warnedStellarite;
    public int warnedCelestium;
    /** The fight currently declared, or null. */
    public @Nullable BossType activeRealm;
    /** Only saved while a fight is active. */
    public long activeSeed;
    /**
     * Saved as a list of string tags under Built; being a HashSet, its saved order is not fixed.
     */
    public final Set<String> builtArenas = new HashSet<>();
    public int maxFighters;
    public int minFighters;

    /** Every registered gate, keyed by {@link #key}. */
    public final Map<String, Gate> gates = new LinkedHashMap<>();
    /**
     * Keyed by player id, so each player has at most one return point and a new put replaces the
     * old one.
     */
    public final Map<UUID, RealmReturnPoint> returnPoints = new HashMap<>();

    public static BossSaveData get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(BossSaveData::load, BossSaveData::new, NAME);
    }

    /**
     * The key is the dimension location, a bar, then the position packed to a long by m_121878_;
     * load builds the same key, so saved gates come back under identical keys.
     */
    private static String key(ResourceKey<Level> dim, BlockPos pos) {
        return dim.m_135782_() + "|" + pos.m_121878_();
    }

    /**
     * Any kind other than STELLARITE reads the celestium clock.
     */
    public long getNextTime(BossType k) { return k == BossType.STELLARITE ? stellariteNext : celestiumNext; }

    /**
     * Setting a clock also zeroes that kind's warning bits, so warnings for a new time start from
     * none; the else branch covers every non-stellarite kind.
     */
    public void setNextTime(BossType k, long at) {
        if (k == BossType.STELLARITE) { stellariteNext = at; warnedStellarite = 0; }
        else { celestiumNext = at; warnedCelestium = 0; }
        m_77762_();
    }

    public int getWarnings(BossType k) { return k == BossType.STELLARITE ? warnedStellarite : warnedCelestium; }

    /**
     * Replaces the whole bit set rather than adding one bit, so callers must pass the combined
     * value.
     */
    public void setWarnings(BossType k, int bits) {
        if (k == BossType.STELLARITE) warnedStellarite = bits;
        else warnedCelestium = bits;
        m_77762_();
    }

    /**
     * The new record equals the stored one only when dimension, position, owner and celestial flag
     * all match, and then nothing is written; otherwise the entry is replaced and m_77762_ runs,
     * e.g. when the same gate is tracked again with a new owner.
     */
    public void track(ResourceKey<Level> dim, BlockPos pos, UUID owner, boolean celestial) {
        Gate g = new Gate(dim, pos.m_7949_(), owner, celestial);
        Gate old = gates.get(key(dim, pos));
        if (!g.equals(old)) {
            gates.put(key(dim, pos), g);
            m_77762_();
        }
    }

    public void untrack(ResourceKey<Level> dim, BlockPos pos) {
        if (gates.remove(key(dim, pos)) != null) m_77762_();
    }

    /** A registered gate inside this core, lazily pruning ones that are no longer gates. */
    public @Nullable Gate findConflict(MinecraftServer server, ZoneState core) {
        // Iterates a copy because untrack mutates the map inside the loop.
        for (Gate g : new ArrayList<>(gates.values())) {
            // Gates in other dimensions or outside the core's zone are skipped.
            if (!g.dim().equals(core.dimension) || !core.isWithinZone(g.pos())) continue;
            ServerLevel lvl = server.m_129880_(g.dim());
            // A gate is dropped only when its level is found, m_46749_ holds for its position and
            // the block there fails RealmBlock.isRealmBlock; otherwise, including when the level
            // is missing, the first matching gate is returned.
            if (lvl != null && lvl.m_46749_(g.pos())
                    && !RealmBlock.isRealmBlock(lvl.m_8055_(g.pos())))
                untrack(g.dim(), g.pos()); // no longer a gate: forget it
            else
                return g;
        }
        return null;
    }

    /**
     * True as soon as any registered gate, in any dimension, has its celestial flag set; false
     * when there are no gates.
     */
    public boolean isStellariteCleared() {
        return gates.values().stream().anyMatch(Gate::celestial);
    }

    @Override
    public @NotNull CompoundTag m_7176_(@NotNull CompoundTag tag) {
        tag.m_128379_("Scheduled", initialized);
        tag.m_128356_("NextStellarite", stellariteNext);
        tag.m_128356_("NextCelestium", celestiumNext);
        tag.m_128405_("WarnedStellarite", warnedStellarite);
        tag.m_128405_("WarnedCelestium", warnedCelestium);
        // Active and ActiveScheduled are written only while activeRealm is set, so a save taken
        // with no fight declared has neither key.
        if (activeRealm != null) {
            tag.m_128359_("Active", activeRealm.key());
            tag.m_128356_("ActiveScheduled", activeSeed);
        }
        ListTag b = new ListTag();
        builtArenas.forEach(s -> b.add(StringTag.m_129297_(s)));
        tag.m_128365_("Built", b);
        tag.m_128405_("MaxOverride", maxFighters);
        tag.m_128405_("MinOverride", minFighters);
        ListTag gl = new ListTag();
        for (Gate g : gates.values()) {
            CompoundTag t = new CompoundTag();
            t.m_128359_("Dim", g.dim().m_135782_().toString());
            t.m_128356_("Pos", g.pos().m_121878_());
            t.m_128362_("Owner", g.owner());
            t.m_128379_("Celestial", g.celestial());
            gl.add(t);
        }
        tag.m_128365_("Gates", gl);
        ListTag rl = new ListTag();
        returnPoints.forEach((id, r) -> {
            CompoundTag t = new CompoundTag();
            t.m_128362_("Player", id);
            t.m_128359_("Dim", r.dimension().m_135782_().toString());
            t.m_128347_("X", r.x());
            t.m_128347_("Y", r.y());
            t.m_128347_("Z", r.z());
            t.m_128350_("Yaw", r.yaw());
            t.m_128379_("Stashed", r.stashed());
            rl.add(t);
        });
        tag.m_128365_("Returns", rl);
        return tag;
    }

    private static ResourceKey<Level> dim(String s) {
        return ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(s));
    }

    private static BossSaveData load(CompoundTag tag) {
        BossSaveData st = new BossSaveData();
        st.initialized = tag.m_128471_("Scheduled");
        st.stellariteNext = tag.m_128454_("NextStellarite");
        st.celestiumNext = tag.m_128454_("NextCelestium");
        st.warnedStellarite = tag.m_128451_("WarnedStellarite");
        st.warnedCelestium = tag.m_128451_("WarnedCelestium");
        // When Active is absent, activeRealm loads as null; when it is present, its value goes
        // through BossType.byKey.
        st.activeRealm = tag.m_128441_("Active") ? BossType.byKey(tag.m_128461_("Active")) : null;
        st.activeSeed = tag.m_128454_("ActiveScheduled");
        // 8 is the NBT string tag type, so only string elements of Built are read; the 10 used
        // below selects compound tags.
        for (Tag t : tag.m_128437_("Built", 8)) st.builtArenas.add(t.m_7916_());
        st.maxFighters = tag.m_128451_("MaxOverride");
        st.minFighters = tag.m_128451_("MinOverride");
        for (Tag t : tag.m_128437_("Gates", 10)) {
            CompoundTag c = (CompoundTag) t;
            var g = new Gate(dim(c.m_128461_("Dim")), BlockPos.m_122022_(c.m_128454_("Pos")),
                    c.m_128342_("Owner"), c.m_128471_("Celestial"));
            // Stored under key, so loaded gates match the keys that track and untrack compute.
            st.gates.put(key(g.dim(), g.pos()), g);
        }
        for (Tag t : tag.m_128437_("Returns", 10)) {
            CompoundTag c = (CompoundTag) t;
            st.returnPoints.put(c.m_128342_("Player"), new RealmReturnPoint(dim(c.m_128461_("Dim")),
                    c.m_128459_("X"), c.m_128459_("Y"), c.m_128459_("Z"),
                    c.m_128457_("Yaw"), c.m_128471_("Stashed")));
        }
        return st;
    }
}
