package dev.elsazo.backpack;

import com.mojang.datafixers.util.Pair;

import dev.elsazo.admin.CleaningMode;
import dev.elsazo.boss.RealmService;
import dev.elsazo.core.MessageThrottle;
import dev.elsazo.core.WardService;
import dev.elsazo.data.AllyPerms;
import dev.elsazo.data.ChestTier;
import dev.elsazo.data.CoreRecord;
import dev.elsazo.data.EmcRegistry;
import dev.elsazo.data.Identity;
import dev.elsazo.event.ServerEvents;
import dev.elsazo.guild.GuildService;
import dev.elsazo.mining.MiningWorld;
import dev.elsazo.ultima.SoulItem;
import dev.elsazo.ultima.UltimaService;
import dev.elsazo.ultima.UltimaState;
import dev.elsazo.ultima.rift.RiftService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

/**
 * The pack: logging out in survival moves your inventory into a backpack
 * entity left where you stood; logging back in returns it.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class BackpackService {

    /** When false, logging out leaves the inventory as it is. */
    public static boolean ENABLED = true;

    /** Three weeks: after this an unclaimed backpack expires. */
    public static long LIFETIME_MS = 21 * 24 * 3_600_000L;

    /** Server is tearing down: logout packing would spawn dying entities. */
    private static boolean stopping;

    private BackpackService() {}

    /**
     * Moves the player's inventory into a new backpack at their position, or
     * at their return point while in the mining world or a realm.
     *
     * @return whether a pack was made.
     */
    public static boolean pack(ServerPlayer p) {
        MinecraftServer server = p.f_8924_;
        BackpackState st = BackpackState.get(server);
        // Items still in the old pack are not merged; they go with it.
        BackpackState.Pack old = st.packs.remove(p.m_20148_()); // one pack per player: the old one is replaced
        if (old != null) {
            discardEntity(server, old);
        }

        // In the mining world or a realm the pack is placed at the return point.
        Pair<ResourceKey<Level>, Vec3> back = MiningWorld.returnPoint(p);
        if (back == null) {
            back = RealmService.returnPoint(p);
        }
        BackpackState.Pack pack = back != null
                ? st.create(p.m_20148_(), Identity.uuid(p), p.m_36316_().getName(),
                back.getFirst(), back.getSecond())
                : st.create(p.m_20148_(), Identity.uuid(p), p.m_36316_().getName(),
                p.m_9236_().m_46472_(), p.m_20182_());

        // First pass: soulbound stacks stay with the player, everything else
        // goes into the pack. Indices follow Inventory: 0-35 storage, 36-39
        // armor, 40 offhand.
        Inventory inv = p.m_150109_();
        // all holds 41 stacks in pack-slot order, so kept[i], all[i] and pack slot i share an
        // index.
        List<ItemStack> all = new ArrayList<>(inv.f_35974_);
        all.addAll(inv.f_35975_);
        all.add(inv.f_35976_.get(0));
        ItemStack[] kept = new ItemStack[all.size()];
        for (int i = 0; i < all.size(); i++) {
            ItemStack s = all.get(i);
            boolean stays = ServerEvents.soulbound(s);
            // Copies are stored so the pack and the inventory never share a stack object.
            kept[i] = stays ? s.m_41777_() : ItemStack.f_41583_;
            // An Ultima never enters the item slots; it is stored separately.
            pack.items.m_6836_(i, stays || UltimaService.isUltima(s)
                    ? ItemStack.f_41583_ : s.m_41777_());
        }
        // Second pass: move the Ultima into the pack...
        pack.ultima = UltimaService.toBackpack(p);
        // ...third: clear the inventory; kept stacks come back.
        inv.m_6211_();
        for (int i = 0; i < kept.length; i++) {
            if (kept[i].m_41619_()) continue;
            if (i < 36) inv.f_35974_.set(i, kept[i]);
            else if (i < 40) inv.f_35975_.set(i - 36, kept[i]);
            else inv.f_35976_.set(0, kept[i]);
        }

        // create already registered the pack, so it is removed again here. The inventory stays
        // cleared apart from the soulbound stacks put back above.
        if (pack.empty()) {
            // Nothing to leave behind.
            st.packs.remove(p.m_20148_());
            st.m_77762_();
            return false;
        }
        spawn(server, pack);
        EmcRegistry.get(server).audit("backpack: " + pack.name + " logged out at "
                + BlockPos.m_274446_(pack.pos).m_123344_()
                + (pack.ultima ? " (with ULTIMA)" : ""));
        return true;
    }

    /** @return true when a pack was turned back into your inventory. */
    public static boolean unpack(ServerPlayer p) {
        MinecraftServer server = p.f_8924_;
        BackpackState st = BackpackState.get(server);
        // Removing before handing items back means the same pack cannot be returned twice.
        BackpackState.Pack pack = st.packs.remove(p.m_20148_());
        if (pack == null) {
            return false;
        }
        st.m_77762_();
        // Even if the entity is not loaded, its pack() now returns null, so it discards itself at
        // its next check.
        discardEntity(server, pack);

        Inventory inv = p.m_150109_();
        for (int i = 0; i < 41; ++i) {
            ItemStack s = pack.items.m_8016_(i);
            if (s.m_41619_()) continue;
            // Each stack returns to its old slot if that is still free;
            // otherwise it is added normally, or dropped if there is no room.
            ItemStack there = i < 36 ? inv.f_35974_.get(i)
                    : i < 40 ? inv.f_35975_.get(i - 36) : inv.f_35976_.get(0);
            if (there.m_41619_()) {
                if (i < 36) inv.f_35974_.set(i, s);
                else if (i < 40) inv.f_35975_.set(i - 36, s);
                else inv.f_35976_.set(0, s);
            } else if (!inv.m_36054_(s)) {
                p.m_36176_(s, false);
            }
        }
        if (pack.ultima) {
            UltimaService.fromBackpack(p, pack.identity);
        }
        // Resend the whole inventory to the client.
        p.f_36095_.m_150429_();
        return true;
    }

    private static void spawn(MinecraftServer server, BackpackState.Pack pack) {
        // With no level, no entity is spawned and pack.entity is unchanged; the pack still returns
        // at login.
        ServerLevel lvl = server.m_129880_(pack.dim);
        if (lvl == null) {
            return; // dimension not available
        }
        // Load the chunk before adding the entity.
        lvl.m_46865_(BlockPos.m_274446_(pack.pos));
        BackpackEntity e = new BackpackEntity(BackpackRegistry.BACKPACK.get(), lvl);
        e.m_7678_(pack.pos.f_82479_, pack.pos.f_82480_, pack.pos.f_82481_, 0.0F, 0.0F);
        e.bind(pack.owner);
        lvl.m_7967_(e);
        // This id ties entity and pack. BackpackEntity.pack compares against it, so any earlier
        // entity for this pack stops matching and removes itself.
        pack.entity = e.m_20148_();
        BackpackState.get(server).m_77762_(); // save the new entity id
    }

    private static void discardEntity(MinecraftServer server, BackpackState.Pack pack) {
        ServerLevel lvl = server.m_129880_(pack.dim);
        // An entity not found in pack.dim is left alone; it removes itself once pack() no longer
        // returns its pack.
        if (lvl != null && pack.entity != null
                && lvl.m_8791_(pack.entity) instanceof BackpackEntity e) {
            e.m_146870_();
        }
    }

    /**
     * Whether the player may loot the pack. The owner and cleaners always
     * may; others are stopped by the guild raid rules, and by a shielded core
     * around the pack unless they own it or are an ally allowed to open
     * basic chests.
     */
    public static boolean mayLoot(ServerPlayer p, BackpackState.Pack pack) {
        if (CleaningMode.isCleaningActive(p) || p.m_20148_().equals(pack.owner)) {
            return true;
        }
        EmcRegistry registry = EmcRegistry.get(p.f_8924_);
        long now = registry.now();
        UUID me = Identity.uuid(p);
        // A pack with no identity skips the guild check and goes straight to the core checks.
        if (pack.identity != null
                && GuildService.raidBlocked(p.f_8924_, me, pack.identity)) {
            return false;
        }
        // The first shielded core that contains the pack decides; no later core is consulted.
        for (CoreRecord c
                : registry.coresAt(pack.dim, pack.pos.f_82479_, pack.pos.f_82481_)) {
            if (c.dimension.equals(pack.dim) && WardService.isShielded(c, now)
                    && c.contains(BlockPos.m_274446_(pack.pos))) {
                if (c.owner.equals(me)) return true;
                AllyPerms ally = c.ally(me);
                // Allies need permission to open basic chests; anyone else under the shield is
                // refused.
                return ally != null && ally.mayOpen(ChestTier.BASIC);
            }
        }
        // Not under any shielded core: anyone may loot.
        return true;
    }

    /** The pack entity's right-click: open the gear if allowed. */
    static void open(ServerPlayer p, BackpackEntity e) {
        var pack = e.pack(p.f_8924_);
        if (pack == null) {
            return; // not the owner's current pack
        }
        // Strangers must first pass the guild raid check.
        if (!CleaningMode.isCleaningActive(p) && !p.m_20148_().equals(pack.owner) && pack.identity != null
                && GuildService.refuseRaid(p, pack.identity)) {
            return;
        }
        if (!mayLoot(p, pack)) {
            MessageThrottle.sendError(p, Component.m_237115_("message.elsazo.backpack.warded"));
            return;
        }
        // BackpackMenu.fromNetwork reads the name and flag back in this order, with the same 32
        // limit.
        NetworkHooks.openScreen(p, new SimpleMenuProvider((id, inv, pl) -> new BackpackMenu(id, inv, pack, e),
                        Component.m_237110_("gui.elsazo.backpack.title", pack.name)),
                buf -> {
                    buf.m_130072_(pack.name, 32);
                    buf.writeBoolean(pack.ultima);
                });
        p.m_9236_().m_5594_(null, e.m_20183_(), SoundEvents.f_11678_,
                SoundSource.PLAYERS, 0.8F, 0.8F);
    }

    /** The menu button: move the Ultima from the pack to the player. */
    static void takeUltima(ServerPlayer p, BackpackState.Pack pack) {
        if (pack.ultima && mayLoot(p, pack)
                && UltimaService.fromBackpack(p, pack.identity)) {
            // The flag is cleared only when the transfer succeeds, so a failed take leaves the
            // Ultima in the pack.
            pack.ultima = false;
            BackpackState.get(p.f_8924_).m_77762_();
        }
    }

    /**
     * Only living survival players who are not FakePlayers are packed; everyone else keeps their
     * inventory.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Lowest priority: other logout handlers run first.
        if (!ENABLED || stopping || !(event.getEntity() instanceof ServerPlayer p)
                || p instanceof FakePlayer
                || p.f_8941_.m_9290_() != GameType.SURVIVAL || !p.m_6084_()) {
            return;
        }
        // The cursor stack goes into the inventory so it is packed too; an
        // Ultima stays where it is.
        ItemStack carried = p.f_36096_.m_142621_();
        // Whatever part of the cursor stack does not fit stays on the cursor and is not packed.
        if (!carried.m_41619_() && !UltimaService.isUltima(carried)
                && p.m_150109_().m_36054_(carried)) {
            p.f_36096_.m_142503_(ItemStack.f_41583_);
        }
        pack(p);
    }

    /**
     * High priority returns the inventory before handlers of normal or lower priority see the
     * login.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && unpack(p)) {
            p.m_213846_(Component.m_237115_("message.elsazo.backpack.back")
                    .m_130940_(ChatFormatting.GRAY));
        }
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // While set, logouts are not packed.
        stopping = true;
    }

    @SubscribeEvent
    public static void onStarted(ServerStartedEvent event) {
        // stopping is static, so it must be reset for a server started later in the same process.
        stopping = false;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END
                || event.getServer().m_129921_() % 1200 != 0) {
            return; // check once a minute
        }
        // Wall-clock milliseconds, so pack.created must be on the same clock.
        expire(event.getServer(), System.currentTimeMillis());
    }

    /** Removes packs older than LIFETIME_MS; their Ultima is lost and held souls are freed. */
    public static void expire(MinecraftServer server, long now) {
        BackpackState st = BackpackState.get(server);
        Iterator<Map.Entry<UUID, BackpackState.Pack>> it
                = st.packs.entrySet().iterator();
        while (it.hasNext()) {
            BackpackState.Pack pack = it.next().getValue();
            // LIFETIME_MS is 21 * 24 * 3,600,000 = 1,814,400,000 ms. A pack created at t expires
            // at the first check with now >= t + 1,814,400,000.
            if (now - pack.created < LIFETIME_MS) {
                continue;
            }
            // Removing through the iterator keeps the loop over packs valid.
            it.remove();
            st.m_77762_();
            discardEntity(server, pack);
            if (pack.ultima) {
                UltimaService.lostInBackpack(server, pack.identity);
            }
            // Souls held in the pack are freed.
            UltimaState us = UltimaState.get(server);
            // Slots are only read here; the pack is already out of the state, so its items are not
            // handed back to anyone.
            for (int i = 0; i < 41; i++) {
                ItemStack s = pack.items.m_8020_(i);
                if (UltimaService.isSoul(s)) {
                    UltimaState.Soul soul
                            = us.souls.get(SoulItem.soulId(s));
                    if (soul != null) {
                        UltimaService.free(server, soul,
                                "its backpack was abandoned");
                    }
                }
            }
            EmcRegistry.get(server).audit("backpack of " + pack.name + " gone after 3 weeks");
        }
    }

    /**
     * The rift was wiped: every pack in it moves above its owner's core, or
     * to the overworld spawn when there is none.
     */
    public static void onRiftWiped(MinecraftServer server) {
        BackpackState st = BackpackState.get(server);
        for (BackpackState.Pack pack : new ArrayList<>(st.packs.values())) {
            if (!pack.dim.equals(RiftService.RIFT)) {
                continue;
            }
            // Discarding uses the old pack.dim, so it must happen before dim and pos are changed.
            discardEntity(server, pack);
            CoreRecord core = EmcRegistry.get(server).getCore(pack.identity);
            ServerLevel lvl = core == null ? null : server.m_129880_(core.dimension);
            BlockPos at;
            if (lvl != null) {
                // The pack is placed one block above the core.
                at = core.pos.m_7494_();
            } else {
                // No core: use the overworld spawn.
                lvl = server.m_129783_();
                at = lvl.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        lvl.m_220360_());
            }
            pack.dim = lvl.m_46472_();
            pack.pos = Vec3.m_82539_(at);
            // spawn gives a new entity id, so an old entity that was not loaded removes itself
            // later.
            spawn(server, pack);
        }
    }

    @Nullable
    public static BackpackState.Pack packOf(MinecraftServer server, UUID owner) {
        return BackpackState.get(server).packs.get(owner);
    }
}
