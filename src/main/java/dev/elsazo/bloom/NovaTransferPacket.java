/*
 * Handles a client request to move EMC between the sender's own EMC and the Nova Star in a chosen
 * hand. store true moves EMC into the star and false takes it out. amount is a positive count or
 * -1 for everything. The handler drops requests from a missing sender or when the "nova" rate
 * limiter refuses. applyTransfer then checks the item and amount, works out how much can move,
 * updates both balances, and plays a sound and sends a message.
 */
package dev.elsazo.bloom;

import dev.elsazo.core.MessageThrottle;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.network.RateLimiter;
import dev.elsazo.projecte.EmcKnowledgeManager;

import java.math.BigInteger;
import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public record NovaTransferPacket(InteractionHand hand, boolean store, long amount) {
    public static void write(NovaTransferPacket msg, net.minecraft.network.FriendlyByteBuf buf) {
        buf.m_130068_(msg.hand);
        buf.writeBoolean(msg.store);
        buf.writeLong(msg.amount);
    }

    public static NovaTransferPacket read(net.minecraft.network.FriendlyByteBuf buf) {
        return new NovaTransferPacket(buf.m_130066_(InteractionHand.class), buf.readBoolean(), buf.readLong());
    }

    public boolean getStore() {
        return this.store;
    }

    public static void handle(NovaTransferPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null || !RateLimiter.tryAcquire(player, "nova", 10)) {
                return;
            }
            applyTransfer(player, msg);
        });
        ctx.get().setPacketHandled(true);
    }

    static void applyTransfer(ServerPlayer player, NovaTransferPacket msg) {
        ItemStack stack = player.m_21120_(msg.hand);
        // Rejects a hand not holding a NovaItem, zero, and any negative amount except -1.
        if (!(stack.m_41720_() instanceof NovaItem) || (msg.amount < 0 && msg.amount != -1) || msg.amount == 0) {
            return;
        }

        BigInteger available = EmcKnowledgeManager.getEmc(player);
        // The star's current amount is read first so the room and cap checks use fresh values.
        long novaEmc = NovaItem.refreshEmc(player.f_8924_, stack);
        long moved;
        if (msg.store) {
            // -1 means "all".
            BigInteger room = BigInteger.valueOf(Long.MAX_VALUE - novaEmc);
            BigInteger requested = msg.amount == -1 ? available : BigInteger.valueOf(msg.amount);
            // longValue cannot overflow here because the result is capped by room.
            moved = requested.min(available).min(room).longValue();
            if (moved <= 0L) {
                MessageThrottle.isDuplicateMessage(player, Component.m_237115_("message.elsazo.nova.no_emc"));
                return;
            }
            // The player is debited before the star is credited, using the balance read above.
            EmcKnowledgeManager.setEmc(player, available.subtract(BigInteger.valueOf(moved)));
            NovaItem.addEmc(player.f_8924_, stack, moved);
        } else {
            // Withdrawals are capped by the star's amount. Example: a request of 500 from a star
            // holding 300 moves 300.
            moved = msg.amount == -1 ? novaEmc : Math.min(msg.amount, novaEmc);
            if (moved <= 0L) {
                MessageThrottle.isDuplicateMessage(player, Component.m_237115_("message.elsazo.nova.empty"));
                return;
            }
            NovaItem.addEmc(player.f_8924_, stack, -moved);
            EmcKnowledgeManager.setEmc(player, available.add(BigInteger.valueOf(moved)));
            // After a withdrawal the player's EMC is settled against the zone manager.
            EmcKnowledgeManager.settleStarEmc(player, ZoneManager.get(player.f_8924_));
        }
        player.m_9236_().m_5594_(null, player.m_20183_(),
                msg.store ? SoundEvents.f_11739_ : SoundEvents.f_144243_, SoundSource.PLAYERS,
                0.7F, msg.store ? 1.4F : 1.0F);
        MessageThrottle.sendSuccess(player, Component.m_237110_(
                msg.store ? "message.elsazo.nova.stored" : "message.elsazo.nova.taken",
                String.format(Locale.ROOT, "%,d", moved)));
        player.f_36095_.m_38946_();
    }
}
