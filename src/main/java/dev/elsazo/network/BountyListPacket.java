/*
 * sync collects bounty data on the server and sends the given player a board snapshot, which
 * handle opens in BountyScreen on the client. The snapshot holds one row per known player, the
 * viewer's ids, reward balance and EMC, and a BountyInfo block built from UltimaBounty and
 * SoulLedger. write and read walk one fixed order: position, entry count, entries, the two ids,
 * balance and EMC, then the info fields. Amounts travel as BigInteger decimal strings.
 */
package dev.elsazo.network;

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

import dev.elsazo.bounty.BountyData;
import dev.elsazo.bounty.BountyManager;
import dev.elsazo.bounty.UltimaBounty;
import dev.elsazo.client.bounty.BountyScreen;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.data.ZoneState;
import dev.elsazo.projecte.EmcKnowledgeManager;
import dev.elsazo.ultima.SoulLedger;

public record BountyListPacket(BlockPos pos, List<BountyEntry> entries, UUID playerId, UUID ownerId, String balance,
                              String emc, BountyInfo info) {
    /**
     * Sentinel put in ownerId when the viewer has no entry in data.hunters; hasOwner tests for it.
     */
    private static final UUID emptyId = new UUID(0L, 0L);

    public record BountyEntry(UUID playerId, String playerName, String amount, int bountyCount, boolean online,
            boolean canInteract) {
    }

    /**
     * tier runs 0 to 3 as sync derives it; amount and stellarName are BigInteger strings.
     */
    public record BountyInfo(int tier, String leaderName, String amount, String title, boolean owned,
            boolean leading, int memberCount, long expiry, String stellarName) {
    }

    public boolean hasOwner() {
        return !ownerId.equals(emptyId);
    }

    public static void write(BountyListPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130064_(packet.pos);
        // The count goes first so read knows how many entries to take.
        buffer.m_130130_(packet.entries.size());

        for (BountyEntry entry : packet.entries) {
            buffer.m_130077_(entry.playerId);
            // Each string is read back with the same bound, 32 or 64, that is passed here.
            buffer.m_130072_(entry.playerName, 32);
            buffer.m_130072_(entry.amount, 64);
            buffer.m_130130_(entry.bountyCount);
            buffer.writeBoolean(entry.online);
            buffer.writeBoolean(entry.canInteract);
        }

        buffer.m_130077_(packet.playerId);
        buffer.m_130077_(packet.ownerId);
        buffer.m_130072_(packet.balance, 64);
        buffer.m_130072_(packet.emc, 64);

        BountyInfo info = packet.info;
        buffer.m_130130_(info.tier);
        buffer.m_130072_(info.leaderName, 64);
        buffer.m_130072_(info.amount, 64);
        buffer.m_130072_(info.title, 64);
        buffer.writeBoolean(info.owned);
        buffer.writeBoolean(info.leading);
        buffer.m_130130_(info.memberCount);
        buffer.writeLong(info.expiry);
        buffer.m_130072_(info.stellarName, 64);
    }

    public static BountyListPacket read(FriendlyByteBuf buffer) {
        BlockPos pos = buffer.m_130135_();
        int size = buffer.m_130242_();

        List<BountyEntry> entries = new ArrayList<>(size);

        for (int i = 0; i < size; i++) {
            // Arguments evaluate left to right, so the buffer is consumed in write's field order.
            entries.add(new BountyEntry(
                    buffer.m_130259_(),
                    buffer.m_130136_(32),
                    buffer.m_130136_(64),
                    buffer.m_130242_(),
                    buffer.readBoolean(),
                    buffer.readBoolean()));
        }

        UUID playerId = buffer.m_130259_();
        UUID ownerId = buffer.m_130259_();
        String balance = buffer.m_130136_(64);
        String emc = buffer.m_130136_(64);

        BountyInfo info = new BountyInfo(
                buffer.m_130242_(),
                buffer.m_130136_(64),
                buffer.m_130136_(64),
                buffer.m_130136_(64),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.m_130242_(),
                buffer.readLong(),
                buffer.m_130136_(64));

        return new BountyListPacket(pos, entries, playerId, ownerId, balance, emc, info);
    }

    public static void sync(ServerPlayer player, BlockPos pos) {
        MinecraftServer server = player.f_8924_;
        ZoneManager zones = ZoneManager.get(server);
        BountyData data = BountyData.get(server);
        UUID playerId = PlayerIdentity.getPlayerUuid(player);

        // A LinkedHashSet keeps each player once, at the place of the first source that added
        // them: online players first, then zone owners, then bounty holders.
        Set<UUID> players = new LinkedHashSet<>();

        for (ServerPlayer other : server.m_6846_().m_11314_()) {
            players.add(PlayerIdentity.getPlayerUuid(other));
        }

        for (ZoneState zone : zones.allZones()) {
            players.add(zone.ownerId);
        }

        players.addAll(data.bounties.keySet());

        List<BountyEntry> entries = new ArrayList<>();

        for (UUID id : players) {
            BountyData.BountyEntry bounty = data.bounties.get(id);

            // Players with no bounty record show amount 0.
            BigInteger amount = bounty == null ? BigInteger.ZERO : bounty.total();

            // canInteract is false on the viewer's own row and otherwise follows
            // BountyManager.isAllied.
            entries.add(new BountyEntry(
                    id,
                    PlayerIdentity.displayName(server, id),
                    amount.toString(),
                    data.countHunters(id),
                    PlayerIdentity.findPlayer(server, id) != null,
                    !id.equals(playerId) && BountyManager.isAllied(server, playerId, id)));
        }

        // Sorts by amount descending, parsing the strings back to BigInteger, then by name
        // ignoring case; amounts 500 "bob", 1200 "Zed", 500 "Al" come out as Zed, Al, bob.
        entries.sort((left, right) -> {
            int compare = new BigInteger(right.amount).compareTo(new BigInteger(left.amount));

            return compare != 0 ? compare
                    : left.playerName.compareToIgnoreCase(right.playerName);
        });

        // Keeps the 200 highest rows after sorting; subList returns a view of the sorted list.
        if (entries.size() > 200) {
            entries = entries.subList(0, 200);
        }

        UltimaBounty ultima = UltimaBounty.get(server);
        SoulLedger ledger = SoulLedger.load(server);
        UUID holder = UltimaBounty.holderOf(server);

        // tier is 0 when the ledger is inactive, 2 when ledger.where is CHEST, 3 when it is
        // BACKPACK, and 1 for any other location.
        int tier = !ledger.active ? 0
                : ledger.where == SoulLedger.SoulLocation.CHEST ? 2
                : ledger.where == SoulLedger.SoulLocation.BACKPACK ? 3 : 1;

        // leaderName is empty when there is no holder; owned compares the viewer to the top
        // bidder, and leading compares the viewer to the holder.
        BountyInfo info = new BountyInfo(
                tier,
                holder == null ? "" : PlayerIdentity.displayName(server, holder),
                ultima.topBid.toString(),
                ultima.bidderName,
                playerId.equals(ultima.bidder),
                playerId.equals(holder),
                ultima.hunters.size(),
                ultima.leftFor(server, playerId),
                ultima.minNext().toString());

        // A viewer absent from data.hunters gets emptyId, and a viewer absent from data.rewards
        // gets a balance of 0.
        UUID ownerId = data.hunters.getOrDefault(playerId, emptyId);
        BigInteger balance = data.rewards.getOrDefault(playerId, BigInteger.ZERO);

        NetworkHandler.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new BountyListPacket(pos, entries, playerId, ownerId, balance.toString(),
                        EmcKnowledgeManager.getEmc(player).toString(), info));
    }

    public static void handle(BountyListPacket packet, Supplier<NetworkEvent.Context> context) {
        // enqueueWork moves opening the screen to the main thread, and unsafeRunWhenOn runs it
        // only on the client, so a dedicated server never loads BountyScreen.
        context.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> BountyScreen.open(packet)));
        context.get().setPacketHandled(true);
    }
}
