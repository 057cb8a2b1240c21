/*
 * Carries a client's request made at a bounty board to the server: post, hunt, stop or claim, or
 * one of three ultima actions. handle runs on the main thread. It drops the request when there is
 * no sender, when RateLimiter refuses the "bounty" key, when the sender is too far from pos, or
 * when the block at pos is not a BountyBoardBlock. It then dispatches to BountyManager or
 * UltimaBounty and sends the board's list back through BountyListPacket.sync.
 */
package dev.elsazo.network;

import java.math.BigInteger;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record BountyActionPacket(BlockPos pos, Action action, UUID targetId, String digits) {

    public enum Action { POST, HUNT, STOP, CLAIM, ULTIMA_BID, ULTIMA_ACCEPT, ULTIMA_DROP }

    public static void encode(BountyActionPacket pkt, FriendlyByteBuf buf) {
        buf.m_130064_(pkt.pos);
        buf.m_130068_(pkt.action);
        buf.m_130077_(pkt.targetId);
        // digits is capped at 40 characters, and decode must pass the same limit.
        buf.m_130072_(pkt.digits, 40);
    }

    public static BountyActionPacket decode(FriendlyByteBuf buf) {
        return new BountyActionPacket(buf.m_130135_(), buf.m_130066_(Action.class), buf.m_130259_(),
                buf.m_130136_(40));
    }

    public static void handle(BountyActionPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer p = ctx.get().getSender();
            if (p == null) return;

            if (!RateLimiter.tryAcquire(p, "bounty", 20)) return;

            if (p.m_20238_(pkt.pos.m_252807_()) > 64.0D) return;
            // The block is checked on the server's own level, so a request naming any other block
            // or an emptied position does nothing.
            if (!(p.m_9236_().m_8055_(pkt.pos).m_60734_() instanceof dev.elsazo.bounty.BountyBoardBlock)) return;

            switch (pkt.action) {
                case POST -> {
                    // A null from parseAmount means the digits were rejected. The player gets a
                    // message and the whole task returns, so no list sync is sent.
                    BigInteger amount = dev.elsazo.core.AmountFormat.parseAmount(pkt.digits);
                    if (amount == null) {
                        p.m_5661_(net.minecraft.network.chat.Component.m_237115_("message.elsazo.contract.digits"), false);
                        return;
                    }
                    dev.elsazo.bounty.BountyManager.postBounty(p, pkt.targetId, amount);
                }
                case HUNT -> dev.elsazo.bounty.BountyManager.huntPlayer(p, pkt.targetId);
                case STOP -> dev.elsazo.bounty.BountyManager.cancelHunt(p);
                case CLAIM -> dev.elsazo.bounty.BountyManager.claimReward(p);
                case ULTIMA_BID -> {
                    // This uses the same parse-and-reject rule as POST, this time before placing
                    // an ultima bid.
                    BigInteger amount = dev.elsazo.core.AmountFormat.parseAmount(pkt.digits);
                    if (amount == null) {
                        p.m_5661_(net.minecraft.network.chat.Component.m_237115_("message.elsazo.contract.digits"), false);
                        return;
                    }
                    dev.elsazo.bounty.UltimaBounty.placeBid(p, amount);
                }
                case ULTIMA_ACCEPT -> dev.elsazo.bounty.UltimaBounty.acceptBounty(p);
                case ULTIMA_DROP -> dev.elsazo.bounty.UltimaBounty.dropBounty(p);
            }

            // Every action that reaches this point, including HUNT, STOP, CLAIM, ACCEPT and DROP,
            // ends with a fresh list for this board.
            BountyListPacket.sync(p, pkt.pos);
        });
        ctx.get().setPacketHandled(true);
    }

    public BlockPos getPos() { return pos; }
    public UUID getTargetId() { return targetId; }
    public String getDigits() { return digits; }
}
