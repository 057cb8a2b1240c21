/*
 * Keeps a fixed-size room in its own dimension tied to whoever owns the Ultima. Once a second the
 * server tick compares the Ultima's owner with the room's recorded owner, and on any difference
 * wipe sends everyone out, resets RiftState and rebuilds the shell through room. A titan swinging
 * the Ultima sword spawns a RiftGateEntity, and enter teleports eligible players in, stamps the
 * current epoch into their persisted data, stashes the owner's Ultima in their chest and records a
 * way back. The player tick sends out anyone whose stamped epoch is stale and returns the stashed
 * Ultima once the owner is outside, while leave, exile and sendHome take players out. Titan
 * deadlines and leave times live in memory, and owner, epoch, cooldown, return points and the
 * stash flag live in RiftState, which is marked dirty after the changes made here.
 */
package dev.elsazo.ultima.rift;

import dev.elsazo.backpack.BackpackService;
import dev.elsazo.core.MessageThrottle;
import dev.elsazo.core.TransientState;
import dev.elsazo.core.WardService;
import dev.elsazo.data.CoreRecord;
import dev.elsazo.data.EmcRegistry;
import dev.elsazo.data.Identity;
import dev.elsazo.network.UltimaFxPacket;
import dev.elsazo.stellar.forcefield.ForcefieldRegistry;
import dev.elsazo.ultima.UltimaItem;
import dev.elsazo.ultima.UltimaRegistry;
import dev.elsazo.ultima.UltimaService;
import dev.elsazo.ultima.UltimaState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * The Rift: a 20-block room in its own dimension, owned by whoever owns the
 * Ultima and wiped and rebuilt whenever that ownership changes. Also handles
 * the titan state, the slash that opens a gate, and entering and leaving the
 * room.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class RiftService {

    /**
     * Dimension key elsazo:rift; inRift compares an entity's level key against it, so every rift
     * check depends on this single key.
     */
    public static final ResourceKey<Level> RIFT = ResourceKey.m_135785_(Registries.f_256858_,
            new ResourceLocation("elsazo", "rift"));

    /**
     * The interior spans x and z 0..19 and y 64..83. buildShell puts the shell one block outside
     * it on every side: x and z at -1 and 20, y at 63 and 84.
     */
    public static final int SIZE = 20;
    public static final int X0 = 0, Y0 = 64, Z0 = 0;
    /** The panel, set into the door wall. */
    public static final BlockPos PANEL = new BlockPos(12, 65, -1);

    public static final int CHARGE = 100;
    /** How long the titan lasts, in ticks. */
    public static final int TITAN_TICKS = 100;
    public static final int GATE_TICKS = 100;
    /**
     * Added to the current time in slash to set cooldownUntil. mayCharge shows the rest in
     * seconds, so 2400 ticks reads as 120.
     */
    public static long COOLDOWN = 2_400L;

    /** Player persisted data: the epoch the player entered the room under. */
    public static final String EPOCH_KEY = "elsazo_rift_epoch";

    /**
     * Maps a player to the tick at which their titan ends. It is keyed by m_20148_ rather than
     * Identity.uuid, unlike the ownership checks.
     */
    private static final Map<UUID, Long> TITAN = TransientState.track(new HashMap<>());

    private RiftService() {}

    public static boolean inRift(Entity e) {
        return e.m_9236_().m_46472_().equals(RIFT);
    }

    /** Allows half a block below the floor. */
    public static boolean inRoom(Vec3 p) {
        // Bounds are inclusive at 20 so a player pressed against the far wall still counts as
        // inside. For y, 63.6 passes the Y0 - 0.5 limit and 63.4 fails, and onPlayerTick snaps
        // anyone failing back to arrival.
        return p.f_82479_ >= 0 && p.f_82479_ <= SIZE && p.f_82481_ >= 0 && p.f_82481_ <= SIZE
                && p.f_82480_ >= Y0 - 0.5 && p.f_82480_ <= Y0 + SIZE;
    }

    public static boolean inRoom(BlockPos p) {
        // Half-open block bounds: x = 19 is inside and x = 20 is already shell.
        return p.m_123341_() >= 0 && p.m_123341_() < SIZE
                && p.m_123343_() >= 0 && p.m_123343_() < SIZE
                && p.m_123342_() >= Y0 && p.m_123342_() < Y0 + SIZE;
    }

    public static Vec3 arrival() {
        // Floor level, on the x = 10 door column, three blocks in from the door wall at z = -1.
        return new Vec3(10.0, Y0, 3.0);
    }

    private static void audit(MinecraftServer server, String line) {
        EmcRegistry.get(server).audit("rift: " + line);
    }

    /**
     * Whether a stack is, or carries, one of this mod's items: checked directly,
     * in a block entity's stored items, and in a plain item list.
     */
    public static boolean banned(ItemStack s) {
        // An empty stack is never banned, which also ends the recursion on empty nested entries.
        if (s.m_41619_()) return false;
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(s.m_41720_());
        if (id != null && id.m_135827_().equals("elsazo")) return true;
        var tag = s.m_41783_();
        if (tag == null) return false;
        // Type 10 selects compound entries. Each nested stack goes back through banned, so a
        // container inside a container is checked at every depth the tag holds.
        if (nestedBanned(tag.m_128469_("BlockEntityTag").m_128437_("Items", 10))) return true;
        return nestedBanned(tag.m_128437_("Items", 10));
    }

    private static boolean nestedBanned(ListTag items) {
        for (var t : items) if (banned(ItemStack.m_41712_((CompoundTag) t))) return true;
        return false;
    }

    // ---- the room ---------------------------------------------------------

    /**
     * The Rift level, rebuilt first if its epoch has moved on; null if the
     * dimension is missing.
     */
    @Nullable
    public static ServerLevel room(MinecraftServer server) {
        // Null when the server has no level under RIFT. Callers then skip the rebuild or bounce
        // the player.
        ServerLevel lvl = server.m_129880_(RIFT);
        if (lvl == null) return null;
        RiftState st = RiftState.get(server);
        // After the epoch moves, built lags behind it. The next call clears and rebuilds the room
        // and then records built = epoch, so later calls from the player tick or enter do no work
        // until the epoch changes again.
        if (st.built != st.epoch) {
            clearRoom(lvl);
            buildShell(lvl);
            st.built = st.epoch;
            st.m_77762_();
            audit(server, "room built for " + (st.owner == null ? "nobody" : st.ownerName)
                    + " (epoch " + st.epoch + ")");
        }
        return lvl;
    }

    /** Empties containers before removing blocks so nothing spills, then removes non-player entities. */
    static void clearRoom(ServerLevel lvl) {
        // Touches the 3×3 grid of chunks around the origin, x and z -16..31, which covers the
        // whole shell at -1..20 before any block is edited.
        for (int cx = -1; cx <= 1; cx++) for (int cz = -1; cz <= 1; cz++) lvl.m_6325_(cx, cz);
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Only the interior is cleared here; the shell is left for buildShell, which rewrites only
        // the blocks that differ.
        for (int y = Y0 + SIZE - 1; y >= Y0; y--)
            for (int x = 0; x < SIZE; x++)
                for (int z = 0; z < SIZE; z++) {
                    m.m_122178_(x, y, z);
                    if (lvl.m_8055_(m).m_60795_()) continue;
                    BlockEntity be = lvl.m_7702_(m);
                    if (be instanceof Container c) c.m_6211_();
                    lvl.m_7731_(m, Blocks.f_50016_.m_49966_(), 18);
                }
        // The box reaches one block past the shell. The predicate spares players, so they are left
        // for wipe and the player tick to move.
        AABB box = new AABB(-1, Y0 - 1, -1, SIZE + 1, Y0 + SIZE + 1, SIZE + 1);
        for (Entity e : lvl.m_6249_((Entity) null, box, other -> !(other instanceof Player))) e.m_146870_();
    }

    /** All six faces of forcefield panes, with the door and the panel set into the z = -1 wall. */
    static void buildShell(ServerLevel lvl) {
        BlockState pane = ForcefieldRegistry.PANE.get().m_49966_();
        BlockState door = UltimaRegistry.RIFT_PORTAL.get().m_49966_();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int x = -1; x <= SIZE; x++)
            for (int y = Y0 - 1; y <= Y0 + SIZE; y++)
                for (int z = -1; z <= SIZE; z++) {
                    // Only the outer layer of the 22×22×22 cube passes; the 20×20×20 interior is
                    // skipped.
                    boolean shell = x == -1 || x == SIZE || y == Y0 - 1 || y == Y0 + SIZE || z == -1 || z == SIZE;
                    if (!shell) continue;
                    m.m_122178_(x, y, z);
                    // The door is two wide and three high, x 9..10 and y 64..66, in the z = -1
                    // wall. PANEL sits in the same wall at x 12, y 65.
                    boolean isDoor = (z == -1) && (x == 9 || x == 10) && (y >= Y0 && y <= Y0 + 2);
                    BlockState want = isDoor ? door
                            : m.equals(PANEL) ? UltimaRegistry.RIFT_PANEL.get().m_49966_() : pane;
                    // Writing only on a mismatch means rebuilding an intact shell places no
                    // blocks.
                    if (!lvl.m_8055_(m).equals(want))
                        lvl.m_7731_(m, want, 3);
                }
    }

    // ---- the wipe ---------------------------------------------------------

    @Nullable
    private static UUID ultimaOwner(UltimaState u) {
        // No Ultima means no owner. The server tick then sees null and wipes the room to nobody.
        if (!u.exists) return null;
        return u.owner();
    }

    /**
     * Runs in a fixed order: eject players, reset state, rebuild the room, notify the backpacks,
     * write the audit line.
     */
    public static void wipe(MinecraftServer server, @Nullable UUID newOwner, String name) {
        RiftState st = RiftState.get(server);
        ServerLevel lvl = server.m_129880_(RIFT);
        if (lvl != null) {
            // Copied first because sendHome moves each player out of this level's player list
            // during the loop.
            for (ServerPlayer p : new ArrayList<>(lvl.m_6907_())) {
                p.m_213846_(Component.m_237115_("message.elsazo.rift.collapsed")
                        .m_130940_(ChatFormatting.DARK_PURPLE));
                sendHome(p);
            }
        }
        // Read before reset, which replaces owner and ownerName.
        String was = st.owner == null ? "nobody" : st.ownerName;
        st.reset(newOwner, name);
        // room rebuilds only when built differs from epoch after reset. Without the level there is
        // nothing to rebuild.
        if (lvl != null) room(server); // rebuild for the new epoch
        BackpackService.onRiftWiped(server);
        audit(server, "room of " + was + " wiped; now " + (newOwner == null ? "nobody" : name) + "'s");
    }

    /** Keeps the room's owner across a persona switch. */
    public static void onPersonaChange(MinecraftServer server, UUID from, UUID to) {
        RiftState st = RiftState.get(server);
        // With no owner recorded this is false, and a switch away from some other identity changes
        // nothing.
        if (from.equals(st.owner)) {
            st.owner = to;
            st.m_77762_();
        }
    }

    // ---- ticking ----------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        // The same clock titan() and slash write deadlines with, so comparisons against them line
        // up.
        long now = server.m_129783_().m_46467_();

        // Expire titans whose time is up.
        var it = TITAN.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            if (now >= e.getValue()) {
                it.remove();
                ServerPlayer p = server.m_6846_().m_11259_(e.getKey());
                // An offline player's entry is still dropped; only the effect and sound need them
                // online.
                if (p != null) {
                    // A tick count of 0 is the same call slash makes when it ends a titan early.
                    titanFx(p, 0);
                    p.m_9236_().m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                            SoundEvents.f_11937_, SoundSource.PLAYERS, 0.6F, 0.5F);
                }
            }
        }

        if (now % 20 != 0) return; // Ultima ownership once a second is plenty
        UltimaState u = UltimaState.get(server);
        RiftState st = RiftState.get(server);
        UUID owner = ultimaOwner(u);
        // Objects.equals handles null on either side. If the Ultima vanishes while st.owner is X,
        // owner is null, the two differ, and wipe runs with an empty name.
        if (!Objects.equals(owner, st.owner)) {
            // An inventory holder's name comes from UltimaState; otherwise it is looked up through
            // Identity.
            String name = owner == null ? "" : (u.where == UltimaState.Where.INVENTORY ? u.holderName
                    : Identity.name(server, owner));
            wipe(server, owner, name);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer p)) return;
        // Works only on every tenth tick of the player's own counter.
        if (p.f_19797_ % 10 != 0) return;
        MinecraftServer server = p.f_8924_;
        RiftState st = RiftState.get(server);

        // The owner is out of the rift with the Ultima still stashed in their chest: hand it back.
        if (st.stashed && Identity.uuid(p).equals(st.owner) && !inRift(p) && p.m_6084_()) {
            UltimaState u = UltimaState.get(server);
            if (u.exists && u.where == UltimaState.Where.CHEST
                    && Identity.uuid(p).equals(u.chestOwner)) {
                UltimaService.take(p);
            }
            st.stashed = false;
            st.m_77762_();
        }

        if (!inRift(p)) return;
        CompoundTag pd = p.getPersistentData();
        // A missing key reads as 0, so a player who never came through enter matches only while
        // st.epoch is 0.
        int epoch = pd.m_128469_("PlayerPersisted").m_128451_(EPOCH_KEY);
        // Players for whom m_7500_ is true are exempt from the stale-epoch ejection.
        if (epoch != st.epoch && !p.m_7500_()) {
            p.m_213846_(Component.m_237115_("message.elsazo.rift.collapsed")
                    .m_130940_(ChatFormatting.DARK_PURPLE));
            sendHome(p);
            return;
        }
        // Makes sure the room is rebuilt for the current epoch even for a player who got here
        // without going through enter.
        room(server);
        // Anyone outside the room who is not m_5833_ is put back at arrival, so the shell cannot
        // be slipped past.
        if (!inRoom(p.m_20182_()) && !p.m_5833_()) {
            Vec3 a = arrival();
            p.m_8999_(p.m_284548_(), a.f_82479_, a.f_82480_, a.f_82481_, 0, 0);
        }
    }

    // ---- titan & slash ----------------------------------------------------

    /** Whether the player may open a rift now; tells them why not. */
    public static boolean mayCharge(ServerPlayer p) {
        // Checks run in a fixed order, and only the first failure's message is shown.
        if (!WardService.mayUseAbility(p)) return false;
        if (inRift(p)) {
            p.m_5661_(Component.m_237115_("message.elsazo.rift.not_here").m_130940_(ChatFormatting.GRAY), true);
            return false;
        }
        if (!UltimaState.get(p.f_8924_).chests.containsKey(Identity.uuid(p))) {
            p.m_5661_(Component.m_237115_("message.elsazo.rift.no_chest")
                    .m_130940_(ChatFormatting.DARK_PURPLE), true);
            return false;
        }
        long left = RiftState.get(p.f_8924_).cooldownUntil - p.f_8924_.m_129783_().m_46467_();
        if (left > 0) {
            // Rounds up to whole seconds: 21 ticks left gives (21 + 19) / 20 = 2, and 20 ticks
            // gives 1.
            p.m_5661_(Component.m_237110_("message.elsazo.rift.cooldown", (left + 19) / 20)
                    .m_130940_(ChatFormatting.GRAY), true);
            return false;
        }
        return true;
    }

    public static void titan(ServerPlayer p) {
        // Calling again overwrites the deadline, so a repeated titan restarts the full 100 ticks.
        TITAN.put(p.m_20148_(), p.f_8924_.m_129783_().m_46467_() + TITAN_TICKS);
        titanFx(p, TITAN_TICKS);
        p.m_5661_(Component.m_237115_("message.elsazo.rift.titan").m_130940_(ChatFormatting.LIGHT_PURPLE), true);
        p.m_9236_().m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                SoundEvents.f_215781_, SoundSource.PLAYERS, 1.0F, 0.6F);
        p.m_9236_().m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                SoundEvents.f_11739_, SoundSource.PLAYERS, 1.0F, 0.4F);
    }

    public static boolean isTitan(Player p) {
        Long until = TITAN.get(p.m_20148_());
        // The time is checked as well as the key because entries are removed only in the server
        // tick's END phase and can be stale until then. Without a server the answer is false.
        return until != null && p.m_20194_() != null && p.m_20194_().m_129783_().m_46467_() < until;
    }

    private static void titanFx(ServerPlayer p, int ticks) {
        Vec3 at = p.m_20182_();
        UltimaFxPacket.send(p.m_284548_(), at, at, 128,
                new UltimaFxPacket(4,
                        at.f_82479_, at.f_82480_, at.f_82481_, 0, 0, 0, p.m_19879_(), ticks));
    }

    /** Opens a rift gate in front of a titan swinging the Ultima sword. */
    public static void slash(ServerPlayer p) {
        // The player must be a titan, hold a real Ultima, and have it in SWORD mode.
        if (!isTitan(p) || !UltimaService.isReal(p, p.m_21205_())
                || UltimaItem.mode(p.m_21205_()) != UltimaItem.Mode.SWORD) return;
        if (inRift(p)) return; // there is nowhere to rip to from inside
        // The titan is spent whether or not the rift opens.
        TITAN.remove(p.m_20148_());
        titanFx(p, 0);
        if (!mayCharge(p)) return;

        RiftState st = RiftState.get(p.f_8924_);
        // cooldownUntil sits on the single RiftState, so one slash puts every player on the same
        // cooldown.
        st.cooldownUntil = p.f_8924_.m_129783_().m_46467_() + COOLDOWN;
        st.m_77762_();

        // Flattened to the horizontal. Looking straight up or down leaves a near-zero vector, so
        // the gate falls back to +z.
        Vec3 look = p.m_20154_().m_82542_(1, 0, 1);
        look = look.m_82556_() < 1e-4 ? new Vec3(0, 0, 1) : look.m_82541_();
        // 2.4 blocks ahead. The gate takes the player's feet height rather than this point's y.
        Vec3 at = p.m_20182_().m_82549_(look.m_82490_(2.4));
        RiftGateEntity gate = new RiftGateEntity(
                UltimaRegistry.RIFT_GATE.get(), p.m_9236_());
        gate.m_7678_(at.f_82479_, p.m_20186_(), at.f_82481_, p.m_146908_(), 0);
        p.m_9236_().m_7967_(gate);

        p.m_9236_().m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                SoundEvents.f_11860_, SoundSource.PLAYERS, 1.0F, 0.6F);
        p.m_9236_().m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                SoundEvents.f_215771_, SoundSource.PLAYERS, 0.8F, 0.4F);
        audit(p.f_8924_, p.m_36316_().getName() + " opened a rift at "
                + BlockPos.m_274446_(at).m_123344_());
    }

    // ---- the gate ---------------------------------------------------------

    /** Takes a player through the gate into the room, or pushes them back from it. */
    public static void enter(ServerPlayer p, RiftGateEntity gate) {
        MinecraftServer server = p.f_8924_;
        RiftState st = RiftState.get(server);
        UUID me = Identity.uuid(p);
        // Ownership is compared by Identity.uuid, while return points below are keyed by m_20148_.
        boolean owner = me.equals(st.owner);

        if (!st.mayEnter(me)) {
            bounce(p, gate, "message.elsazo.rift.denied");
            return;
        }
        // The owner needs a bound chest to enter.
        if (owner && !UltimaState.get(server).chests.containsKey(me)) {
            bounce(p, gate, "message.elsazo.rift.no_chest");
            return;
        }
        // Also rebuilds the room if the epoch has moved since it was last built.
        ServerLevel lvl = room(server);
        if (lvl == null) { // rift dimension missing
            bounce(p, gate, "message.elsazo.rift.missing");
            return;
        }

        // The owner's Ultima is stored in their chest while inside; other visitors are recorded.
        if (owner) {
            UltimaState u = UltimaState.get(server);
            // Stashing happens only while the owner carries the Ultima. If store fails, stashed
            // stays false and no message is sent.
            if (u.exists && u.where == UltimaState.Where.INVENTORY && me.equals(u.holder)) {
                if (UltimaService.store(p)) {
                    st.stashed = true;
                    p.m_5661_(Component.m_237115_("message.elsazo.rift.stashed")
                            .m_130940_(ChatFormatting.DARK_PURPLE), false);
                }
            }
        } else {
            st.row(me, Identity.name(server, me));
        }

        // Records the gate's position with the player's yaw. leave sends the player back to this
        // spot, not to where they stood.
        st.returns.put(p.m_20148_(), new RiftState.Back(gate.m_9236_().m_46472_(),
                gate.m_20185_(), gate.m_20186_(), gate.m_20189_(), p.m_146908_()));
        st.m_77762_();

        // Stamp the epoch into the data kept across respawns.
        CompoundTag root = p.getPersistentData().m_128469_("PlayerPersisted");
        root.m_128405_(EPOCH_KEY, st.epoch);
        p.getPersistentData().m_128365_("PlayerPersisted", root);

        Vec3 a = arrival();
        p.m_8999_(lvl, a.f_82479_, a.f_82480_, a.f_82481_, 0, 0);
        // f_19789_ is reset after each teleport in this class.
        p.f_19789_ = 0;
        lvl.m_6263_(null, a.f_82479_, a.f_82480_, a.f_82481_,
                SoundEvents.f_12287_, SoundSource.PLAYERS, 0.25F, 0.5F);
        if (st.pvp) {
            p.m_213846_(Component.m_237115_("message.elsazo.rift.pvp_on").m_130940_(ChatFormatting.RED));
        }
    }

    private static void bounce(ServerPlayer p, RiftGateEntity gate, String why) {
        // Pushes horizontally away from the gate. If the player stands exactly on it, the push
        // goes backwards along their look instead.
        Vec3 away = p.m_20182_().m_82546_(gate.m_20182_()).m_82542_(1, 0, 1);
        away = away.m_82556_() < 1e-4 ? p.m_20154_().m_82490_(-1) : away.m_82541_();
        p.m_20334_(away.f_82479_ * 1.2, 0.35, away.f_82481_ * 1.2);
        p.f_19864_ = true;
        p.m_5661_(Component.m_237115_(why).m_130940_(ChatFormatting.DARK_PURPLE), true);
    }

    // ---- stepping out -----------------------------------------------------

    /** The server tick at which each player last left the rift. */
    private static final Map<UUID, Integer> LEFT_AT = TransientState.track(
            new ConcurrentHashMap<>());
    /**
     * Grace window in server ticks. Leaving at tick 1000 makes justLeft true through 1060; at 1061
     * it returns false and drops the entry.
     */
    private static final int LEAVE_GRACE = 60;
    public static boolean justLeft(ServerPlayer p) {
        Integer g = LEFT_AT.get(p.m_20148_());
        if (g == null) return false;
        // Reads m_129921_, the counter leave stores, not the level time used for titans and
        // cooldowns.
        if (p.f_8924_.m_129921_() - g > LEAVE_GRACE) {
            LEFT_AT.remove(p.m_20148_());
            return false;
        }
        return true;
    }

    public static void leave(ServerPlayer p) {
        // Stamped before any teleport, so the grace window starts at the moment of leaving.
        LEFT_AT.put(p.m_20148_(), p.f_8924_.m_129921_());
        RiftState st = RiftState.get(p.f_8924_);
        // The return point is used up. If it is missing or its dimension has no level, sendHome is
        // the fallback.
        RiftState.Back b = st.returns.remove(p.m_20148_());
        st.m_77762_();
        if (b != null && p.f_8924_.m_129880_(b.dim()) != null) {
            ServerLevel to = p.f_8924_.m_129880_(b.dim());
            p.m_8999_(to, b.x(), b.y(), b.z(), b.yaw(), 0);
            p.f_19789_ = 0;
            to.m_6263_(null, b.x(), b.y(), b.z(), SoundEvents.f_12287_, SoundSource.PLAYERS, 0.25F, 0.7F);
            return;
        }
        sendHome(p);
    }

    /** Sends a player out of the rift, either home or back through the gate they came in by. */
    public static void exile(ServerPlayer target) {
        RiftState st = RiftState.get(target.f_8924_);
        target.m_213846_(Component.m_237115_("message.elsazo.rift.exiled").m_130940_(ChatFormatting.RED));
        // With exileToBase the return point is dropped first, so the player goes home and no stale
        // way back is kept.
        if (st.exileToBase) {
            // Forget the way back before sending them home.
            st.returns.remove(target.m_20148_());
            st.m_77762_();
            sendHome(target);
        } else {
            leave(target);
        }
        audit(target.f_8924_, target.m_36316_().getName() + " exiled");
    }

    /** Home is the recorded base core if its dimension is loaded, the spawn if not. */
    public static void sendHome(ServerPlayer p) {
        MinecraftServer server = p.f_8924_;
        CoreRecord core = EmcRegistry.get(server)
                .getCore(Identity.uuid(p));
        // No recorded core, or a core whose dimension has no level, leads to the world spawn
        // branch.
        ServerLevel lvl = core == null ? null : server.m_129880_(core.dimension);
        BlockPos spot;
        if (lvl != null) {
            // The search starts one block above the core.
            spot = standable(lvl, core.pos.m_7494_());
        } else {
            lvl = server.m_129783_();
            BlockPos s = lvl.m_220360_();
            // The surface height at the world spawn column.
            spot = lvl.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, s);
        }
        // Centred on the block, with the player keeping their yaw.
        p.m_8999_(lvl, spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5, p.m_146908_(), 0);
        p.f_19789_ = 0;
    }

    private static BlockPos standable(ServerLevel lvl, BlockPos from) {
        // The first two-high air gap above, within 64 blocks; otherwise the surface.
        for (int i = 0; i < 64; i++, from = from.m_7494_()) {
            // Stops two blocks short of the build limit so the block above stays inside the level.
            if (from.m_123342_() >= lvl.m_151558_() - 2) break;
            if (lvl.m_8055_(from).m_60795_() && lvl.m_8055_(from.m_7494_()).m_60795_()) return from;
        }
        // Falls back to the surface of the same column, since the loop moved only in y.
        return lvl.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, from);
    }

    /**
     * Moves banned items out of the open container's slots back to the player,
     * dropping what does not fit.
     */
    static void sweepContainers(ServerPlayer p) {
        // When the open menu is the inventory menu itself there is no container to sweep.
        if (p.f_36096_ == p.f_36095_) return;
        boolean moved = false;
        for (var slot : p.f_36096_.f_38839_) {
            // The player's own inventory slots are left alone; only the container's slots are
            // swept.
            if (slot.f_40218_ == p.m_150109_()) continue;
            ItemStack s = slot.m_7993_();
            if (banned(s)) {
                // Copied before the slot is emptied so the stack survives being cleared.
                ItemStack back = s.m_41777_();
                slot.m_5852_(ItemStack.f_41583_);
                // Whatever the inventory refuses is dropped at the player.
                if (!p.m_150109_().m_36054_(back)) p.m_36176_(back, false);
                moved = true;
            }
        }
        if (moved) {
            // Called once after the loop, and only if a stack was moved.
            p.f_36096_.m_38946_();
            MessageThrottle.sendError(p, Component.m_237115_("message.elsazo.rift.no_storing"));
        }
    }

    static List<ServerPlayer> inside(MinecraftServer server) {
        ServerLevel lvl = server.m_129880_(RIFT);
        // Returns a copy, so callers can teleport players while walking the list.
        return lvl == null ? List.of() : new ArrayList<>(lvl.m_6907_());
    }
}
