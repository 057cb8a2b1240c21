/*
 * Keeps one saved record of the rift: its owner, a reset counter, world-wide toggles, per-player
 * permission rows and each player's return point. Permission checks give the owner every right.
 * Other players fall back to their own row, and for entering only, to the strangers flag when they
 * have no row. reset starts a new epoch and wipes rows and return points, while restore replaces
 * every field from a saved tag. The write and load methods share the same keys, so a written tag
 * reads back into the same field values.
 */
package dev.elsazo.ultima.rift;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Overworld SavedData holding the single rift's ownership, permissions and each player's return point.
 */
public class RiftData extends SavedData {

    /**
     * Passed to get together with load and the constructor, so every lookup of this data goes
     * through this one name.
     */
    private static final String NAME = "elsazo_rift";

    public static final class MemberPermissions {
        public String name;            // last-known player name
        public boolean enter, build, containers;

        public MemberPermissions(String name, boolean enter, boolean build, boolean containers) {
            this.name = name;
            this.enter = enter;
            this.build = build;
            this.containers = containers;
        }
    }

    public record ReturnPoint(ResourceKey<Level> dimension, double x, double y, double z, float yaw) {}

    @Nullable public UUID owner;
    public String ownerName = "";
    /**
     * Rises by one on each reset. builtEpoch starts at -1, so it never equals any epoch counted up
     * from 0.
     */
    public int epoch;
    public int builtEpoch = -1;
    public boolean pvp;
    public boolean exileToBase = true;
    public boolean strangers = true;     // whether players without a ledger entry may enter
    public long cooldownUntil;
    public boolean stashPending;              // cleared on reset
    /**
     * Insertion order is kept, so members save and reload in the order rows were added.
     */
    public final LinkedHashMap<UUID, MemberPermissions> members = new LinkedHashMap<>();
    /**
     * A plain HashMap, so unlike members, return points keep no order when saved.
     */
    public final Map<UUID, ReturnPoint> returnPoints = new HashMap<>();

    public static RiftData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(RiftData::load, RiftData::new, NAME);
    }

    /**
     * When owner is null, the equals test is simply false and the row lookup decides. A player
     * with no row gets the current strangers flag, so with strangers=false only the owner and
     * players whose row has enter set may pass.
     */
    public boolean mayEnter(UUID id) {
        if (id.equals(owner)) return true;
        MemberPermissions p = members.get(id);
        return p == null ? strangers : p.enter;
    }

    /**
     * Unlike mayEnter, a missing row always means no, whatever strangers is.
     */
    public boolean mayBuild(UUID id) {
        if (id.equals(owner)) return true;
        MemberPermissions p = members.get(id);
        return p != null && p.build;
    }

    public boolean canUseContainers(UUID id) {
        if (id.equals(owner)) return true;
        MemberPermissions p = members.get(id);
        return p != null && p.containers;
    }

    /**
     * A new row copies the current strangers value into enter, with build and containers off. The
     * name is overwritten even on an existing row, and the trailing call runs every time, even
     * when nothing changed.
     */
    public MemberPermissions getOrCreateRow(UUID id, String name) {
        MemberPermissions p = members.computeIfAbsent(id, k -> new MemberPermissions(name, strangers, false, false));
        p.name = name;
        m_77762_();
        return p;
    }

    /**
     * builtEpoch and cooldownUntil are left alone. With epoch 3 and builtEpoch 3, a reset makes
     * epoch 4, so the two no longer match.
     */
    public void reset(@Nullable UUID owner, String ownerName) {
        this.owner = owner;
        this.ownerName = ownerName;
        this.epoch++;
        this.pvp = false;
        this.exileToBase = true;
        this.strangers = true;
        this.stashPending = false;
        this.members.clear();
        this.returnPoints.clear();
        m_77762_();
    }

    /**
     * Parses into a throwaway instance first, then clears and refills both maps, so current rows
     * are replaced rather than merged.
     */
    public void restore(CompoundTag tag) {
        RiftData o = load(tag);
        this.owner = o.owner;
        this.ownerName = o.ownerName;
        this.epoch = o.epoch;
        this.builtEpoch = o.builtEpoch;
        this.pvp = o.pvp;
        this.exileToBase = o.exileToBase;
        this.strangers = o.strangers;
        this.cooldownUntil = o.cooldownUntil;
        this.stashPending = o.stashPending;
        this.members.clear();
        this.members.putAll(o.members);
        this.returnPoints.clear();
        this.returnPoints.putAll(o.returnPoints);
        m_77762_();
    }

    @Override @NotNull public CompoundTag m_7176_(@NotNull CompoundTag tag) {
        // Owner is skipped when null, which load reads back as null.
        if (owner != null) tag.m_128362_("Owner", owner);
        tag.m_128359_("OwnerName", ownerName);
        tag.m_128405_("Epoch", epoch);
        tag.m_128405_("Built", builtEpoch);
        tag.m_128379_("Pvp", pvp);
        tag.m_128379_("ExileToBase", exileToBase);
        tag.m_128379_("Strangers", strangers);
        tag.m_128356_("Cooldown", cooldownUntil);
        tag.m_128379_("Stashed", stashPending);
        ListTag pl = new ListTag();
        members.forEach((id, p) -> {
            CompoundTag t = new CompoundTag();
            t.m_128362_("Id", id);
            t.m_128359_("Name", p.name);
            t.m_128379_("Enter", p.enter);
            t.m_128379_("Build", p.build);
            t.m_128379_("Containers", p.containers);
            pl.add(t);
        });
        tag.m_128365_("Perms", pl);
        ListTag rl = new ListTag();
        returnPoints.forEach((id, b) -> {
            CompoundTag t = new CompoundTag();
            t.m_128362_("Id", id);
            // The dimension is saved as its location string and parsed back into a key in load.
            t.m_128359_("Dim", b.dimension().m_135782_().toString());
            t.m_128347_("X", b.x());
            t.m_128347_("Y", b.y());
            t.m_128347_("Z", b.z());
            t.m_128350_("Yaw", b.yaw());
            rl.add(t);
        });
        tag.m_128365_("Returns", rl);
        return tag;
    }

    public static RiftData load(CompoundTag tag) {
        RiftData s = new RiftData();
        s.owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        s.ownerName = tag.m_128461_("OwnerName");
        s.epoch = tag.m_128451_("Epoch");
        // Built, ExileToBase and Strangers each sit behind a check on their key. When that check
        // fails, they fall back to -1, true and true, the same values the field initialisers give.
        s.builtEpoch = tag.m_128441_("Built") ? tag.m_128451_("Built") : -1;
        s.pvp = tag.m_128471_("Pvp");
        s.exileToBase = !tag.m_128441_("ExileToBase") || tag.m_128471_("ExileToBase");
        s.strangers = !tag.m_128441_("Strangers") || tag.m_128471_("Strangers");
        s.cooldownUntil = tag.m_128454_("Cooldown");
        s.stashPending = tag.m_128471_("Stashed");
        for (Tag el : tag.m_128437_("Perms", 10)) {
            CompoundTag t = (CompoundTag) el;
            s.members.put(t.m_128342_("Id"), new MemberPermissions(t.m_128461_("Name"), t.m_128471_("Enter"), t.m_128471_("Build"), t.m_128471_("Containers")));
        }
        for (Tag el : tag.m_128437_("Returns", 10)) {
            CompoundTag t = (CompoundTag) el;
            // Rebuilds the dimension key under the dimension registry from the saved string.
            ResourceKey<Level> dim = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(t.m_128461_("Dim")));
            s.returnPoints.put(t.m_128342_("Id"), new ReturnPoint(dim, t.m_128459_("X"), t.m_128459_("Y"), t.m_128459_("Z"), t.m_128457_("Yaw")));
        }
        return s;
    }
}
