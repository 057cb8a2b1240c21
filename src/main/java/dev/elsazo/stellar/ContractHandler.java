/*
 * Handles contract actions on a held contract item. It builds sync packets with the player's EMC
 * and the contract's amount, signer and age. Signing a blank contract moves EMC from the player
 * into a new signed item, and claiming another player's signed contract consumes it and credits
 * its amount. Each action first reads the stack in the given hand and answers a refused request by
 * resending the contract info with a message key. A success ends with sounds, a chat message, a
 * ZoneManager log entry and a default sync packet.
 */
package dev.elsazo.stellar;

import java.math.BigInteger;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.network.PacketDistributor;

import dev.elsazo.core.AmountFormat;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.network.NetworkHandler;
import dev.elsazo.network.StellarSyncPacket;
import dev.elsazo.projecte.EmcKnowledgeManager;
import dev.elsazo.registry.ItemRegistry;

public final class ContractHandler {

    private ContractHandler() {}

    /**
     * Sends state only when the held item is a contract, with an empty message key; the
     * elapsed-time text stays empty for unsigned contracts. The own flag is true only when the
     * stored signer equals this player's identity UUID, and a missing signer gives false.
     */
    public static void sendContractInfo(ServerPlayer player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (!(stack.m_41720_() instanceof CelestiumContract)) {
            return;
        }
        BigInteger playerEmc = EmcKnowledgeManager.getEmc(player);
        boolean signed = CelestiumContract.isSignedContract(stack);
        UUID signer = CelestiumContract.getSigner(stack);
        boolean own = signer != null && signer.equals(PlayerIdentity.getPlayerUuid(player));
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new StellarSyncPacket(hand, signed, playerEmc.toString(), CelestiumContract.getAmount(stack).toString(), CelestiumContract.getSignerName(stack), signed ? CelestiumContract.formatElapsed(CelestiumContract.getSignedAt(stack)) : "", own, ""));
    }

    /**
     * Builds the same packet as sendContractInfo but carries a translation key for the client to
     * show, and skips the item-type check, so each caller reaches it only after checking the stack
     * itself.
     */
    private static void sendContractInfoMessage(ServerPlayer player, InteractionHand hand, String key) {
        ItemStack stack = player.m_21120_(hand);
        BigInteger playerEmc = EmcKnowledgeManager.getEmc(player);
        boolean signed = CelestiumContract.isSignedContract(stack);
        UUID signer = CelestiumContract.getSigner(stack);
        boolean own = signer != null && signer.equals(PlayerIdentity.getPlayerUuid(player));
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new StellarSyncPacket(hand, signed, playerEmc.toString(), CelestiumContract.getAmount(stack).toString(), CelestiumContract.getSignerName(stack), signed ? CelestiumContract.formatElapsed(CelestiumContract.getSignedAt(stack)) : "", own, key));
    }

    public static void signContract(ServerPlayer player, InteractionHand hand, String requestedAmount) {
        ItemStack stack = player.m_21120_(hand);
        // Returns silently when the hand holds no contract or an already signed one, so only blank
        // contracts get signed.
        if (!(stack.m_41720_() instanceof CelestiumContract contractItem) || contractItem.isSigned()) {
            return;
        }

        BigInteger playerEmc = EmcKnowledgeManager.getEmc(player);
        // The text is trimmed and lowercased, so " ALL " also means the whole balance; any other
        // text goes through AmountFormat, where a null result means it could not be parsed.
        String text = requestedAmount.trim().toLowerCase();
        BigInteger amount;
        if (text.equals("all")) {
            amount = playerEmc;
        } else {
            if (AmountFormat.parseAmount(text) == null) {
                sendContractInfoMessage(player, hand, "message.elsazo.contract.digits");
                return;
            }
            amount = AmountFormat.parseAmount(text);
        }

        // This also catches "all" with an empty balance: a player holding 0 EMC who types all gets
        // the zero message instead of a contract for nothing.
        if (amount.signum() <= 0) {
            sendContractInfoMessage(player, hand, "message.elsazo.contract.zero");
            return;
        }

        // With 500 EMC, a request for 600 is refused here, while 500 passes and leaves the balance
        // at 0 below.
        if (amount.compareTo(playerEmc) > 0) {
            sendContractInfoMessage(player, hand, "message.elsazo.contract.not_enough");
            return;
        }

        // No return follows this deduction, so once EMC is taken the signed item is always created
        // and handed out.
        EmcKnowledgeManager.setEmc(player, playerEmc.subtract(amount));

        ItemStack signed = new ItemStack((ItemLike) ItemRegistry.signedContract.get());
        CompoundTag tag = signed.m_41784_();
        // The amount is stored as a decimal string so values beyond the range of a long survive.
        // SignedAt holds system-clock milliseconds, which are later turned into elapsed-time text.
        tag.m_128359_("Amount", amount.toString());
        tag.m_128362_("Signer", PlayerIdentity.getPlayerUuid(player));
        tag.m_128359_("SignerName", PlayerIdentity.displayName(player.f_8924_, PlayerIdentity.getPlayerUuid(player)));
        tag.m_128356_("SignedAt", System.currentTimeMillis());

        // One blank contract is used up. If that empties the stack, the signed contract takes over
        // the same hand; otherwise it goes to the inventory next to the remaining blanks.
        stack.m_41774_(1);
        if (stack.m_41619_()) {
            player.m_21008_(hand, signed);
        } else {
            player.m_150109_().m_150079_(signed);
        }

        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11713_, SoundSource.PLAYERS, 1.0f, 0.8f);
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 0.8f, 0.6f);
        player.m_5661_(Component.m_237110_("message.elsazo.contract.signed", new Object[]{CelestiumContract.formatAmount(amount)}).m_130940_(ChatFormatting.AQUA), false);
        ZoneManager.get(player.f_8924_).log(player.m_36316_().getName() + " signed a contract for " + amount + " EMC");
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), StellarSyncPacket.createDefault());
    }

    public static void claimContract(ServerPlayer player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Only signed contracts can be claimed. A contract with a null signer does not count as
        // the claimer's own, so anyone may claim it.
        if (!CelestiumContract.isSignedContract(stack)) {
            return;
        }
        UUID self = PlayerIdentity.getPlayerUuid(player);
        UUID signer = CelestiumContract.getSigner(stack);
        if (signer != null && signer.equals(self)) {
            sendContractInfoMessage(player, hand, "message.elsazo.contract.own");
            return;
        }
        BigInteger amount = CelestiumContract.getAmount(stack);
        // A non-positive stored amount is refused before the item is consumed, so the player keeps
        // the contract.
        if (amount.signum() <= 0) {
            sendContractInfoMessage(player, hand, "message.elsazo.contract.empty");
            return;
        }
        // The signer name is read while the stack is still intact, before the shrink that follows.
        String signerName = CelestiumContract.getSignerName(stack);
        stack.m_41774_(1);

        // The balance from before crediting is kept to detect a cap. With 100 before, a contract
        // for 50 and a settled balance of 120, 120 is below 150, so the capped message reports
        // 120.
        BigInteger before = EmcKnowledgeManager.getEmc(player);
        EmcKnowledgeManager.setEmc(player, before.add(amount));
        ZoneManager zm = ZoneManager.get(player.f_8924_);
        EmcKnowledgeManager.settleStarEmc(player, zm);
        // The settled balance may be lower than what was added if a cap applies
        BigInteger after = EmcKnowledgeManager.getEmc(player);

        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12275_, SoundSource.PLAYERS, 0.8f, 1.4f);
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11713_, SoundSource.PLAYERS, 1.0f, 1.2f);
        player.m_5661_(Component.m_237110_("message.elsazo.contract.claimed", new Object[]{CelestiumContract.formatAmount(amount), signerName}).m_130940_(ChatFormatting.GREEN), false);
        if (after.compareTo(before.add(amount)) < 0) {
            player.m_5661_(Component.m_237110_("message.elsazo.contract.capped", new Object[]{CelestiumContract.formatAmount(after)}).m_130940_(ChatFormatting.RED), false);
        }
        // The log records the contract's face amount, not the balance actually kept after
        // settling.
        zm.log(player.m_36316_().getName() + " claimed a contract for " + amount + " EMC signed by " + signerName);
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), StellarSyncPacket.createDefault());
    }
}
