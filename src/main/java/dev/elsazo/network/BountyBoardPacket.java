/*
 * Builds the bounty board for one viewer on the server and ships it to that viewer's screen.
 * open() gathers player ids from three sources, turns each into a Row with its bounty total as a
 * decimal string, sorts and trims the rows, then adds the viewer's hunt target, pending amount,
 * EMC and a snapshot of the Ultima Bounty. encode and decode write and read the same fields in the
 * same order, with the row count first, and handle passes the result to BountyScreen on the
 * client's main thread. BigInteger amounts travel as strings so the client receives exact values.
 */
package dev.elsazo.network;

import dev.elsazo.bounty.BountyLedger;
import dev.elsazo.bounty.BountyService;
import dev.elsazo.bounty.UltimaBounty;
import dev.elsazo.client.bounty.BountyScreen;
import dev.elsazo.data.CoreRecord;
import dev.elsazo.data.EmcRegistry;
import dev.elsazo.data.Identity;
import dev.elsazo.projecte.KnowledgeSync;
import dev.elsazo.ultima.UltimaState;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** Server pushes the bounty board: every online player + core owners + anyone with a
 *  bounty, sorted by bounty desc (then name). Re-sent after each action so the screen live-updates. */
public record BountyBoardPacket(BlockPos pos, List<Row> rows, UUID me, UUID myHunt,
        String pending, String myEmc, Ultima ultima) {

    /** State of the global Ultima Bounty as seen by the viewer. */
    public record Ultima(int where /*0 none,1 other,2 chest,3 backpack*/, String holder,
                         String topBid, String bidder, boolean iBid, boolean iHold,
                         int hunters, long myLeft, String minNext) {}

    /** One row. {@code ally} = allied with the viewer. */
    public record Row(UUID id, String name, String bounty, int hunters, boolean online, boolean ally) {}

    /**
     * Sentinel sent as myHunt when the ledger holds no hunt for the viewer; hunting() compares
     * against it.
     */
    private static final UUID NONE = new UUID(0L, 0L);

    /** Build for a viewing player and push. */
    public static void open(ServerPlayer p, BlockPos pos) {
        MinecraftServer server = p.f_8924_;
        EmcRegistry reg = EmcRegistry.get(server);
        BountyLedger ledger = BountyLedger.get(server);
        UUID me = Identity.uuid(p);

        // The linked set drops duplicates, so someone who is online, owns a core and has a bounty
        // still gets one row.
        Set<UUID> ids = new LinkedHashSet<>();
        for (ServerPlayer sp : server.m_6846_().m_11314_()) ids.add(Identity.uuid(sp));
        for (CoreRecord c : reg.allCores()) ids.add(c.owner);     // owners of all cores
        ids.addAll(ledger.bounties.keySet());                     // anyone with a bounty entry

        List<Row> rows = new ArrayList<>();
        for (UUID id : ids) {
            BountyLedger.Bounty b = ledger.bounties.get(id);
            // Ids with no ledger entry, such as online players nobody has placed a bounty on, show
            // a total of zero.
            BigInteger total = b == null ? BigInteger.ZERO : b.total();
            // online is true when Identity.find locates the id; ally is forced false on the
            // viewer's own row.
            rows.add(new Row(id, Identity.name(server, id), total.toString(),
                    ledger.huntersOf(id),
                    Identity.find(server, id) != null,
                    !id.equals(me) && BountyService.allied(server, me, id)));
        }
        // Bounties are parsed back from their strings to compare exactly: totals 500 and 20 sort
        // as 500 first, and two zero rows named alice and Bob sort alice first, ignoring case.
        rows.sort((x, y) -> {
            int c = new BigInteger(y.bounty).compareTo(new BigInteger(x.bounty));
            return c != 0 ? c : x.name.compareToIgnoreCase(y.name);
        });
        // Trimming after the sort keeps the 200 highest bounties.
        if (rows.size() > 200) rows = rows.subList(0, 200); // bound packet size

        // The single Ultima Bounty in play for everyone.
        UltimaBounty ub = UltimaBounty.get(server);
        UltimaState u = UltimaState.get(server);
        UUID holder = UltimaBounty.holder(server);
        // where is 0 when no Ultima exists, 2 in a chest, 3 in a backpack and 1 for any other
        // place.
        int where = !u.exists ? 0 : u.where == UltimaState.Where.CHEST ? 2
                  : u.where == UltimaState.Where.BACKPACK ? 3 : 1;
        // With no holder the name is empty and iHold is false, since me.equals(null) is false.
        Ultima ult = new Ultima(where, holder == null ? "" : Identity.name(server, holder),
                ub.topBid.toString(), ub.bidderName, me.equals(ub.bidder), me.equals(holder),
                ub.hunters.size(), ub.leftFor(server, me), ub.minNext().toString());

        // Viewers with no hunt or pending entry get NONE and zero.
        UUID hunt = ledger.hunts.getOrDefault(me, NONE);
        BigInteger pending = ledger.pending.getOrDefault(me, BigInteger.ZERO);
        EmcNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
                new BountyBoardPacket(pos, rows, me, hunt, pending.toString(),
                        KnowledgeSync.getEmc(p).toString(), ult));
    }

    /** You're hunting someone. */
    public boolean hunting() { return !myHunt.equals(NONE); }

    /**
     * Every read in decode must mirror this order; row names are written with a 32 limit and the
     * other strings with 64, and decode uses the same limits.
     */
    public static void encode(BountyBoardPacket p, FriendlyByteBuf b) {
        b.m_130064_(p.pos);
        b.m_130130_(p.rows.size());
        for (Row r : p.rows) { b.m_130077_(r.id); b.m_130072_(r.name, 32); b.m_130072_(r.bounty, 64); b.m_130130_(r.hunters); b.writeBoolean(r.online); b.writeBoolean(r.ally); }
        b.m_130077_(p.me); b.m_130077_(p.myHunt); b.m_130072_(p.pending, 64); b.m_130072_(p.myEmc, 64);
        Ultima u = p.ultima;
        b.m_130130_(u.where); b.m_130072_(u.holder, 64); b.m_130072_(u.topBid, 64); b.m_130072_(u.bidder, 64);
        b.writeBoolean(u.iBid); b.writeBoolean(u.iHold); b.m_130130_(u.hunters);
        b.writeLong(u.myLeft); b.m_130072_(u.minNext, 64);
    }

    public static BountyBoardPacket decode(FriendlyByteBuf b) {
        BlockPos pos = b.m_130135_();
        // The row count comes first so the loop knows how many rows follow.
        int n = b.m_130242_();
        List<Row> rows = new ArrayList<>(n);
        // Java evaluates constructor arguments left to right, so these reads consume each row's
        // fields in the order encode wrote them.
        for (int i = 0; i < n; i++) rows.add(new Row(b.m_130259_(), b.m_130136_(32), b.m_130136_(64), b.m_130242_(), b.readBoolean(), b.readBoolean()));
        UUID me = b.m_130259_(), hunt = b.m_130259_();
        String pending = b.m_130136_(64), emc = b.m_130136_(64);
        Ultima u = new Ultima(b.m_130242_(), b.m_130136_(64), b.m_130136_(64),
                b.m_130136_(64), b.readBoolean(), b.readBoolean(), b.m_130242_(), b.readLong(), b.m_130136_(64));
        return new BountyBoardPacket(pos, rows, me, hunt, pending, emc, u);
    }

    public static void handle(BountyBoardPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> BountyScreen.receive(pkt)));
        ctx.get().setPacketHandled(true);
    }
}
