package dev.elsazo.trade;

import dev.elsazo.core.MessageThrottle;
import dev.elsazo.data.EmcRegistry;
import dev.elsazo.data.Identity;
import dev.elsazo.gadget.RecallCrystalItem;
import dev.elsazo.receipt.ReceiptLedger;
import dev.elsazo.stellar.forcefield.ForcefieldPaneBlock;
import dev.elsazo.stellar.forcefield.ForcefieldRegistry;
import dev.elsazo.ultima.UltimaService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Two-player trading at a trade table. Each side has its own offer; the trade completes once
 * both sides accept. While two players are in a session they are sealed in forcefield panes,
 * and after the session closes the panes linger briefly before the original blocks return.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class TradeService {
    /** Slots per side. */
    public static final int OFFER = 9;
    /** How long a two-player session may stay open before it is cancelled. */
    public static final long MAX_TICKS = 60 * 60L;
    /** How long the panes stay up after a session closes. */
    public static final long LINGER_TICKS = 40L;
    /** Block update flags used when placing and restoring panes. */
    private static final int FLAGS = 2 | 16;

    /** A block replaced by a pane, with its block entity data if it had any. */
    public record Saved(BlockPos pos, BlockState state, @Nullable CompoundTag be) {}

    /** One trade at one table: side A is the player who arrived first. */
    static final class Session {
        final ResourceKey<Level> dim;
        final BlockPos pos;
        final String key;
        UUID idA;
        String nameA;
        @Nullable UUID idB;
        String nameB = "";
        final SimpleContainer offerA = new SimpleContainer(OFFER);
        final SimpleContainer offerB = new SimpleContainer(OFFER);
        boolean acceptA, acceptB;
        boolean done;
        /**
         * -1 while the player waits alone; join sets it when side B arrives.
         */
        long sealedAt = -1; // set when the partner arrives; a solo waiter never times out
        final List<Saved> bubble = new ArrayList<>();

        Session(ResourceKey<Level> dim, BlockPos pos, ServerPlayer first) {
            // Kept as its own copy so a mutable position passed in can't shift the session later.
            this.dim = dim; this.pos = pos.m_7949_();
            // Key is the dimension id, "@", then the packed position. busy, use and join build it
            // the same way; all must agree or lookups miss.
            this.key = dim.m_135782_() + "@" + pos.m_121878_();
            this.idA = first.m_20148_(); this.nameA = first.m_36316_().getName();
        }

        boolean isA(Player p) { return p.m_20148_().equals(idA); }

        SimpleContainer offerOf(boolean sideA) { return sideA ? offerA : offerB; }

        /** Menu data seen from one side: own accept, partner's accept, partner present. */
        ContainerData data(boolean sideA) {
            return new ContainerData() {
                // Index 0 is this side's accept, 1 the partner's, and any other index reports
                // whether a partner has joined.
                @Override public int m_6413_(int i) {
                    switch (i) {
                        case 0: return (sideA ? acceptA : acceptB) ? 1 : 0;
                        case 1: return (sideA ? acceptB : acceptA) ? 1 : 0;
                        default: return idB != null ? 1 : 0;
                    }
                }
                // Writes are ignored; accept only changes through toggleAccept.
                @Override public void m_8050_(int i, int v) {}
                @Override public int m_6499_() { return 3; }
            };
        }
    }

    private static final Map<String, Session> SESSIONS = new HashMap<>();
    /**
     * Both players of a session map to the same object; a player is in at most one session.
     */
    private static final Map<UUID, Session> BY_PLAYER = new HashMap<>();

    /** A session that just closed but whose panes stay up until {@code until}. */
    record Linger(ResourceKey<Level> dim, String key, BlockPos pos, List<Saved> bubble, List<UUID> players, long until) {}
    private static final List<Linger> LINGER = new ArrayList<>();

    /** Resolves an online player by UUID. */
    static BiFunction<MinecraftServer, UUID, ServerPlayer> online =
            (srv, id) -> srv.m_6846_().m_11259_(id);
    /**
     * Captured on join because the offer listeners get no server of their own.
     */
    @Nullable private static MinecraftServer server;

    private TradeService() {}

    /* --------------------------------------------------------------- queries */

    /** Is a table part of a live or lingering session? */
    public static boolean busy(Level level, BlockPos pos) {
        BlockState st = level.m_8055_(pos);
        // A table made of several blocks is looked up by its master position.
        if (st.m_60734_() instanceof TradeTableBlock t) pos = t.master(pos, st);
        String key = level.m_46472_().m_135782_() + "@" + pos.m_121878_();
        return SESSIONS.containsKey(key) || LINGER.stream().anyMatch(l -> l.key().equals(key));
    }

    /** Push both offers onto the table's display; {@code clear} empties it. */
    private static void display(MinecraftServer server, Session s, boolean clear) {
        ServerLevel lvl = server.m_129880_(s.dim);
        if (lvl != null && lvl.m_46749_(s.pos) && lvl.m_7702_(s.pos) instanceof TradeTableBlockEntity be) {
            be.show(clear ? null : s.offerA, clear ? null : s.offerB);
        }
    }

    public static boolean trading(Player p) { return BY_PLAYER.containsKey(p.m_20148_()); }

    /** A player in a two-player session, or inside a lingering dome in the same dimension, takes no damage. */
    public static boolean shielded(ServerPlayer p) {
        Session s = BY_PLAYER.get(p.m_20148_());
        // A player waiting alone, or in a finished session, isn't shielded by the session.
        if (s != null && s.idB != null && !s.done) return true;
        for (Linger l : LINGER)
            if (l.players().contains(p.m_20148_()) && l.dim().equals(p.m_9236_().m_46472_())) return true;
        return false;
    }

    private static boolean lingering(UUID player) {
        return LINGER.stream().anyMatch(l -> l.players().contains(player));
    }

    private static long now(MinecraftServer server) { return server.m_129783_().m_46467_(); }

    /** What a player currently has in their own offer. */
    public static List<ItemStack> offered(Player p) {
        Session s = BY_PLAYER.get(p.m_20148_());
        if (s == null) return List.of();
        SimpleContainer c = s.offerOf(s.isA(p));
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < c.m_6643_(); i++) out.add(c.m_8020_(i));
        return out;
    }

    /* --------------------------------------------------------- join / leave */

    /** A player uses a table: start a session or join the waiting one. */
    public static void use(ServerPlayer p, BlockPos pos) {
        ServerLevel lvl = p.m_284548_();
        String key = lvl.m_46472_().m_135782_() + "@" + pos.m_121878_();
        if (BY_PLAYER.containsKey(p.m_20148_())) return; // already in a session
        // A player still inside a lingering dome, or a table whose dome still stands, can't start
        // a new trade until the panes drop.
        if (lingering(p.m_20148_()) || LINGER.stream().anyMatch(l -> l.key().equals(key))) {
            MessageThrottle.sendError(p, Component.m_237115_("message.elsazo.trade.wait")); return;
        }
        Session s = SESSIONS.get(key);
        if (s != null && s.idB != null) {
            MessageThrottle.sendError(p, Component.m_237115_("message.elsazo.trade.full")); return;
        }
        int fight = RecallCrystalItem.combatSecondsLeft(p);
        if (fight > 0) { MessageThrottle.sendError(p, Component.m_237110_("message.elsazo.trade.combat", fight)); return; }
        // An offline waiting player counts as out of combat.
        ServerPlayer waiting = s == null ? null : lvl.m_7654_().m_6846_().m_11259_(s.idA);
        int theirs = waiting == null ? 0 : RecallCrystalItem.combatSecondsLeft(waiting);
        if (theirs > 0) { MessageThrottle.sendError(p, Component.m_237110_("message.elsazo.trade.partner_combat", s.nameA, theirs)); return; }
        // Read before join, which changes whether a session exists.
        boolean first = s == null;
        s = join(p, pos);
        open(p, s, first);
        if (first) p.m_5661_(Component.m_237115_("message.elsazo.trade.waiting").m_130940_(ChatFormatting.GRAY), true);
        else {
            ServerPlayer other = lvl.m_7654_().m_6846_().m_11259_(s.idA);
            if (other != null) TradePartnerPacket.send(other, s.nameB); // tell the waiting player who joined
        }
        lvl.m_5594_(null, pos, SoundEvents.f_11736_, SoundSource.BLOCKS, 0.6F, 1.6F);
    }

    static Session join(ServerPlayer p, BlockPos pos) {
        ServerLevel lvl = p.m_284548_();
        server = lvl.m_7654_();
        String key = lvl.m_46472_().m_135782_() + "@" + pos.m_121878_();
        Session s = SESSIONS.get(key);
        if (s == null) {
            s = new Session(lvl.m_46472_(), pos, p);
            SESSIONS.put(key, s);
            BY_PLAYER.put(p.m_20148_(), s);
            Session ses = s;
            // Listeners are added once, when the session is created; any slot change withdraws
            // both accepts.
            s.offerA.m_19164_(c -> changed(ses));
            s.offerB.m_19164_(c -> changed(ses));
        } else {
            s.idB = p.m_20148_(); s.nameB = p.m_36316_().getName();
            BY_PLAYER.put(p.m_20148_(), s);
            s.sealedAt = now(server); // the timeout clock starts when the partner arrives
            // The dome goes up only when side B arrives; any old shell is restored before the new
            // one is placed.
            reseal(lvl, s);
        }
        persist(server);
        return s;
    }

    private static void open(ServerPlayer p, Session s, boolean sideA) {
        String partner = sideA ? s.nameB : s.nameA;
        NetworkHooks.openScreen(p,
                new SimpleMenuProvider((id, inv, pl) ->
                        new TradeMenu(id, inv, s.offerOf(sideA), s.offerOf(!sideA), s.data(sideA), s, s.pos),
                        Component.m_237115_("block.elsazo.trade_block")),
                buf -> { buf.m_130064_(s.pos); buf.m_130072_(partner, 32); });
    }

    /** Any change to an offer withdraws both accepts. */
    private static void changed(Session s) {
        // Taking items out of an offer also fires this listener; once done is set, the swap and
        // the give-back neither reset accepts nor persist halfway through.
        if (s.done) return;
        s.acceptA = false;
        s.acceptB = false;
        if (server != null) { persist(server); display(server, s, false); }
    }

    /** Flip one side's accept; when both have accepted the trade completes. */
    static void toggleAccept(Session s, boolean sideA, ServerPlayer p) {
        // Accepting does nothing until a partner is present.
        if (s.done || s.idB == null) return;
        if (sideA) s.acceptA = !s.acceptA;
        else s.acceptB = !s.acceptB;
        p.m_9236_().m_5594_(null, s.pos, SoundEvents.f_12490_.m_203334_(), SoundSource.BLOCKS, 0.4F, 1.2F);
        if (s.acceptA && s.acceptB) complete(p.f_8924_, s);
    }

    /* ----------------------------------------------------------------- exit */

    /** Cancel a session and return each side's offer. */
    static void leave(MinecraftServer server, Session s) {
        leave(server, s, "message.elsazo.trade.cancelled", now(server));
    }

    static void leave(MinecraftServer server, Session s, String why, long now) {
        // Logout, death, dimension change and timeout can all reach here; done makes the second
        // call a no-op so offers are never returned twice.
        if (s.done) return;
        s.done = true;
        ServerPlayer pa = server.m_6846_().m_11259_(s.idA);
        ServerPlayer pb = s.idB == null ? null : server.m_6846_().m_11259_(s.idB);
        giveBackAll(server, s.idA, pa, s.offerA);
        if (s.idB != null) giveBackAll(server, s.idB, pb, s.offerB);
        finish(server, s, pa, pb, now);
        for (ServerPlayer p : new ServerPlayer[]{pa, pb})
            if (p != null) p.m_5661_(Component.m_237115_(why).m_130940_(ChatFormatting.GRAY), true);
    }

    /** Both accepted: swap the offers, log and issue receipts to both parties. */
    private static void complete(MinecraftServer server, Session s) {
        ServerPlayer pa = server.m_6846_().m_11259_(s.idA);
        ServerPlayer pb = s.idB == null ? null : server.m_6846_().m_11259_(s.idB);
        // If either side is offline the trade is cancelled and offers go back instead of being
        // swapped.
        if (pa == null || pb == null) { leave(server, s); return; }
        // Set before any slot is emptied so the listeners stay quiet during the swap.
        s.done = true;
        List<String> gaveA = new ArrayList<>(), gaveB = new ArrayList<>();
        // Descriptions are taken first because the next loop empties every slot.
        for (int i = 0; i < OFFER; i++) {
            if (!s.offerA.m_8020_(i).m_41619_()) gaveA.add(ReceiptLedger.describe(s.offerA.m_8020_(i)));
            if (!s.offerB.m_8020_(i).m_41619_()) gaveB.add(ReceiptLedger.describe(s.offerB.m_8020_(i)));
        }
        for (int i = 0; i < OFFER; i++) {
            handOver(pa, pb, s.offerA.m_8016_(i));
            handOver(pb, pa, s.offerB.m_8016_(i));
        }
        EmcRegistry.get(server).audit("trade: " + s.nameA + " <-> " + s.nameB + " at " + s.pos.m_123344_());
        ReceiptLedger.Record rec = new ReceiptLedger.Record(UUID.randomUUID(), "TRADE", System.currentTimeMillis(),
                s.nameA, s.idA, s.nameB, s.idB, gaveA, gaveB,
                s.dim.m_135782_().m_135815_() + " " + s.pos.m_123341_() + " " + s.pos.m_123342_() + " " + s.pos.m_123343_());
        // Both parties get a receipt for the same record.
        giveBack(pa, ReceiptLedger.issue(server, rec));
        giveBack(pb, ReceiptLedger.issue(server, rec));
        ServerLevel tl = server.m_129880_(s.dim);
        if (tl != null) {
            tl.m_8767_(new DustParticleOptions(new Vector3f(0.95F, 0.78F, 0.3F), 1.2F),
                    s.pos.m_123341_() + 0.5, s.pos.m_123342_() + 1.2, s.pos.m_123343_() + 0.5, 40, 0.8, 0.4, 0.8, 0.05);
            tl.m_8767_(ParticleTypes.f_123748_,
                    s.pos.m_123341_() + 0.5, s.pos.m_123342_() + 1.4, s.pos.m_123343_() + 0.5, 14, 0.9, 0.4, 0.9, 0);
            tl.m_5594_(null, s.pos, SoundEvents.f_144243_, SoundSource.BLOCKS, 1.0F, 1.2F);
        }
        for (ServerPlayer p : new ServerPlayer[]{pa, pb}) {
            p.m_5661_(Component.m_237115_("message.elsazo.trade.done").m_130940_(ChatFormatting.GREEN), true);
            p.m_6330_(SoundEvents.f_12275_, SoundSource.PLAYERS, 0.6F, 1.4F);
        }
        finish(server, s, pa, pb, now(server));
    }

    /** Shared end of a session: clear the display, drop the session, start the linger window
     *  for the dome, close open trade menus and persist. */
    private static void finish(MinecraftServer server, Session s,
                               @Nullable ServerPlayer pa, @Nullable ServerPlayer pb, long now) {
        display(server, s, true);
        SESSIONS.remove(s.key);
        BY_PLAYER.remove(s.idA);
        if (s.idB != null) BY_PLAYER.remove(s.idB);
        // A solo waiter has no dome, so nothing lingers and the table is free at once.
        if (!s.bubble.isEmpty()) {
            List<UUID> in = new ArrayList<>(); in.add(s.idA); if (s.idB != null) in.add(s.idB);
            // The linger takes a copy of the blocks and the session list is cleared, so only the
            // linger restores them.
            LINGER.add(new Linger(s.dim, s.key, s.pos, new ArrayList<>(s.bubble), in, now + LINGER_TICKS));
            s.bubble.clear();
        }
        for (ServerPlayer p : new ServerPlayer[]{pa, pb})
            if (p != null && p.f_36096_ instanceof TradeMenu) p.m_6915_();
        persist(server);
    }

    /** Ultima items and souls go through UltimaService; everything else goes to the inventory or is dropped. */
    private static void handOver(ServerPlayer from, ServerPlayer to, ItemStack s) {
        if (s.m_41619_()) return;
        if (UltimaService.isUltima(s)) { UltimaService.tradeTo(from, to, s); return; }
        if (UltimaService.isSoul(s)) { UltimaService.tradeSoul(from, to, s); return; }
        // Whatever doesn't fit in the inventory is dropped at the receiving player.
        if (!to.m_150109_().m_36054_(s)) to.m_36176_(s, false);
    }

    /** Empty a side back to its owner; if the owner is offline, non-Ultima items are kept for next login. */
    private static void giveBackAll(MinecraftServer server, UUID owner, @Nullable ServerPlayer p, Container c) {
        for (int i = 0; i < c.m_6643_(); i++) {
            ItemStack s = c.m_8016_(i);
            if (s.m_41619_()) continue;
            if (p != null) giveBack(p, s);
            else if (!UltimaService.isUltima(s)) { TradeState.get(server).pending(owner).add(s); TradeState.get(server).m_77762_(); }
        }
    }
    static void giveBack(ServerPlayer p, ItemStack s) {
        if (UltimaService.isUltima(s) || UltimaService.isSoul(s)) {
            UltimaService.forceGive(p, s); return;
        }
        if (!p.m_150109_().m_36054_(s)) p.m_36176_(s, false);
    }

    /* --------------------------------------------------------------- the dome */

    private static void reseal(ServerLevel lvl, Session s) {
        unseal(lvl, s);
        // seal around each trader who is online in this level
        List<BlockPos> at = new ArrayList<>();
        List<ServerPlayer> traders = new ArrayList<>();
        for (UUID id : new UUID[]{s.idA, s.idB}) {
            // Only traders online and in the table's level are enclosed; an absent one gets no
            // box.
            ServerPlayer p = id == null ? null : online.apply(lvl.m_7654_(), id);
            if (p != null && p.m_9236_() == lvl) { at.add(p.m_20183_()); traders.add(p); }
        }
        s.bubble.addAll(seal(lvl, at, traders));
        lvl.m_5594_(null, s.pos, SoundEvents.f_11739_, SoundSource.BLOCKS, 0.8F, 1.4F);
    }

    /** Enclose the given positions in forcefield-pane shells: a 3x3x3 interior per position,
     *  merged when positions are close. Other players inside are moved above the box. Returns
     *  the blocks the shells replaced. */
    public static List<Saved> seal(ServerLevel lvl, List<BlockPos> at, List<ServerPlayer> traders) {
        List<Saved> replaced = new ArrayList<>();
        List<int[]> boxes = new ArrayList<>(); // {mnx,mny,mnz,mxx,mxy,mxz} inclusive interiors
        for (BlockPos p : at) {
            // Interior is 3x3 around the player's column and 3 tall from the feet up. A player at
            // (10,64,10) gets x 9..11, y 64..66, z 9..11; the shell then spans x 8..12, y 63..67.
            int[] box = {p.m_123341_()-1, p.m_123342_(), p.m_123343_()-1, p.m_123341_()+1, p.m_123342_()+2, p.m_123343_()+1};
            boolean merged = false;
            for (int[] b : boxes) {
                // Boxes merge when their horizontal gaps are within 4 blocks and their floors are
                // within 4 of each other. Every existing box in reach grows to cover the new one,
                // so one position can widen more than one box.
                if (box[0] <= b[3]+4 && box[3] >= b[0]-4 && box[2] <= b[5]+4 && box[5] >= b[2]-4
                        && Math.abs(box[1] - b[1]) <= 4) {
                    b[0]=Math.min(b[0],box[0]); b[1]=Math.min(b[1],box[1]); b[2]=Math.min(b[2],box[2]);
                    b[3]=Math.max(b[3],box[3]); b[4]=Math.max(b[4],box[4]); b[5]=Math.max(b[5],box[5]);
                    merged = true;
                }
            }
            if (!merged) boxes.add(box);
        }
        BlockState pane = ForcefieldRegistry.PANE.get().m_49966_();
        for (int[] b : boxes) {
            // Block positions run up to b[3]+1 etc., and a block there reaches b[3]+2, so this box
            // covers the whole shell, walls included.
            AABB inside = new AABB(b[0]-1, b[1]-1, b[2]-1, b[3]+2, b[4]+2, b[5]+2);
            for (ServerPlayer o : lvl.m_6443_(ServerPlayer.class, inside, o -> !traders.contains(o)))
                o.m_6021_(o.m_20185_(), b[4] + 2.0, o.m_20189_()); // shunt up through the ceiling
            for (int x = b[0]-1; x <= b[3]+1; x++) for (int y = b[1]-1; y <= b[4]+1; y++) for (int z = b[2]-1; z <= b[5]+1; z++) {
                // Only the one-block layer around the interior is replaced; the interior is left
                // as it is.
                boolean shell = x == b[0]-1 || x == b[3]+1 || y == b[1]-1 || y == b[4]+1 || z == b[2]-1 || z == b[5]+1;
                if (!shell) continue;
                BlockPos pos = new BlockPos(x, y, z);
                // Positions failing these level checks are neither replaced nor saved, so restore
                // never touches them.
                if (lvl.m_151570_(pos) || !lvl.m_46749_(pos)) continue;
                BlockState was = lvl.m_8055_(pos);
                ResourceLocation id = ForgeRegistries.BLOCKS.getKey(was.m_60734_());
                // Existing panes and any block in the "elsazo" namespace stay. This keeps the
                // table itself and another dome's panes from being saved as originals and put back
                // later.
                if (ForcefieldPaneBlock.isPane(was)
                        || (id != null && id.m_135827_().equals("elsazo"))) continue;
                // unbreakable blocks are left in place
                if (!was.m_60795_() && was.m_60800_(lvl, pos) < 0) continue;
                BlockEntity be = lvl.m_7702_(pos);
                // The data is saved before the contents are cleared; the saved tag then holds the
                // only copy of the items until restore loads it back.
                CompoundTag tag = be == null ? null : be.m_187480_();
                if (be instanceof Container c) c.m_6211_(); // no duplication
                replaced.add(new Saved(pos, was, tag));
                // FLAGS is 2|16: the change is sent to clients but neighbours get no shape
                // updates, so nearby blocks aren't disturbed around the shell.
                lvl.m_7731_(pos, pane, FLAGS);
            }
        }
        return replaced;
    }

    private static void unseal(ServerLevel lvl, Session s) {
        restore(lvl, s.bubble);
        s.bubble.clear();
    }

    /** Put the saved blocks back, but only where a pane still stands. */
    public static void restore(ServerLevel lvl, List<Saved> saved) {
        // Walks the list from last to first, putting blocks back in the reverse of the order they
        // were replaced.
        for (int i = saved.size() - 1; i >= 0; i--) {
            Saved b = saved.get(i);
            // A position that no longer holds a pane keeps whatever is there now; its saved block
            // and data are dropped.
            if (!ForcefieldPaneBlock.isPane(lvl.m_8055_(b.pos()))) continue;
            lvl.m_7731_(b.pos(), b.state(), FLAGS);
            if (b.be() != null) {
                BlockEntity be = lvl.m_7702_(b.pos());
                if (be != null) { be.m_142466_(b.be()); be.m_6596_(); }
            }
            // Sent to clients again after the block entity has loaded its data, since the
            // placement update went out first.
            lvl.m_7260_(b.pos(), b.state(), b.state(), 2);
        }
    }

    /* -------------------------------------------------- clock, lingering, exits */

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, at the end phase, and only while there is a session or dome to
        // handle.
        if (event.phase != TickEvent.Phase.END || (SESSIONS.isEmpty() && LINGER.isEmpty())) return;
        tick(event.getServer(), now(event.getServer()));
    }

    /** Time out two-player sessions and lift expired domes. */
    static void tick(MinecraftServer server, long now) {
        for (Session s : new ArrayList<>(SESSIONS.values()))
            if (!s.done && s.sealedAt >= 0 && now - s.sealedAt >= MAX_TICKS) leave(server, s, "message.elsazo.trade.timeout", now);
        dropLingering(server, now);
    }

    static void dropLingering(MinecraftServer server, long now) {
        boolean any = false;
        Iterator<Linger> it = LINGER.iterator();
        while (it.hasNext()) {
            Linger l = it.next();
            // A dome lifts on the first tick where now reaches until; 40 ticks is 2 seconds at 20
            // a second.
            if (now < l.until()) continue;
            it.remove(); any = true;
            ServerLevel lvl = server.m_129880_(l.dim());
            if (lvl != null) {
                restore(lvl, l.bubble());
                lvl.m_5594_(null, l.pos(), SoundEvents.f_11738_, SoundSource.BLOCKS, 0.6F, 1.4F);
            }
        }
        // Saved only when a dome was actually lifted.
        if (any) persist(server);
    }

    /** Save live sessions and lingering domes so a crash can restore blocks and return offers. */
    private static void persist(MinecraftServer server) {
        TradeState st = TradeState.get(server);
        st.live.clear();
        for (Session s : SESSIONS.values()) {
            TradeState.Live l = new TradeState.Live(s.dim, new ArrayList<>(s.bubble), s.idA, s.idB,
                    new ArrayList<>(), new ArrayList<>());
            for (int i = 0; i < OFFER; i++) {
                l.offerA().add(s.offerA.m_8020_(i).m_41777_());
                l.offerB().add(s.offerB.m_8020_(i).m_41777_());
            }
            st.live.add(l);
        }
        // Lingering domes are saved with empty offers so a restart only restores their blocks; the
        // first player is always present because finish adds side A first.
        for (Linger g : LINGER) st.live.add(new TradeState.Live(g.dim(), new ArrayList<>(g.bubble()),
                g.players().get(0), g.players().size() > 1 ? g.players().get(1) : null, new ArrayList<>(), new ArrayList<>()));
        st.m_77762_();
    }

    /** After a restart: restore any saved domes and queue leftover offers for their owners. */
    @SubscribeEvent
    public static void onStarted(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        TradeState st = TradeState.get(server);
        // Saved shells are restored, and leftover offers are queued until each owner next logs in.
        for (TradeState.Live l : st.live) {
            ServerLevel lvl = server.m_129880_(l.dim());
            if (lvl != null) restore(lvl, l.bubble());
            for (ItemStack s : l.offerA()) if (!s.m_41619_() && !UltimaService.isUltima(s)) st.pending(l.a()).add(s);
            if (l.b() != null) for (ItemStack s : l.offerB()) if (!s.m_41619_() && !UltimaService.isUltima(s)) st.pending(l.b()).add(s);
        }
        // Cleared once handled, so the same blocks and items aren't processed on a later start.
        st.live.clear();
        st.m_77762_();
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        for (Session s : new ArrayList<>(SESSIONS.values())) leave(event.getServer(), s);
        // Cancelling first turns each dome into a linger; Long.MAX_VALUE then makes every linger
        // expire at once, so all blocks are back before shutdown.
        dropLingering(event.getServer(), Long.MAX_VALUE);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        TradeState st = TradeState.get(p.f_8924_);
        // Removed from the queue so each item is handed back only once.
        List<ItemStack> back = st.pending.remove(p.m_20148_());
        if (back != null) {
            back.forEach(s -> giveBack(p, s));
            st.m_77762_();
            p.m_213846_(Component.m_237115_("message.elsazo.trade.returned").m_130940_(ChatFormatting.GRAY));
        }
    }

    /** Logging off cancels the session. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        Session s = BY_PLAYER.get(event.getEntity().m_20148_());
        if (s != null && event.getEntity() instanceof ServerPlayer p) leave(p.f_8924_, s);
    }

    /** Death cancels the session before other listeners run. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            Session s = BY_PLAYER.get(p.m_20148_());
            if (s != null) leave(p.f_8924_, s);
        }
    }

    /** Changing dimension cancels the session. */
    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        Session s = BY_PLAYER.get(event.getEntity().m_20148_());
        if (s != null && event.getEntity() instanceof ServerPlayer p) leave(p.f_8924_, s);
    }

    /** Shielded players take no damage. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttack(LivingAttackEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && shielded(p)) event.setCanceled(true);
    }

    /** A table in use can't be broken. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (event.getLevel() instanceof Level lvl && busy(lvl, event.getPos())) {
            event.setCanceled(true);
            MessageThrottle.sendError(event.getPlayer(), Component.m_237115_("message.elsazo.trade.in_use"));
        }
    }

    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event) {
        // Tables in a live or lingering session are taken out of the blast's block list.
        event.getAffectedBlocks().removeIf(p -> busy(event.getLevel(), p));
    }

    static String nameOf(MinecraftServer server, ServerPlayer p) { return Identity.name(server, Identity.uuid(p)); }
}
