/*
 * Serves the contract dialog on the server: open sends the player a ContractOpenPacket built from
 * live reads of the held stack and their EMC balance, sign turns one blank contract into a signed
 * one while subtracting the amount, and claim credits a signed contract's amount to another player
 * and consumes it. Every action reads the stack from the given hand again instead of trusting
 * client data. Failures go through error, which resends the same packet with a message key so the
 * dialog stays open, while successful sign and claim calls end by sending
 * ContractOpenPacket.closing().
 */
package dev.elsazo.stellar;

import dev.elsazo.data.EmcRegistry;
import dev.elsazo.data.Identity;
import dev.elsazo.network.ContractOpenPacket;
import dev.elsazo.network.EmcNetwork;
import dev.elsazo.projecte.KnowledgeSync;
import dev.elsazo.registry.ModItems;

import java.math.BigInteger;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.PacketDistributor;

/**
 * Deed logic: open, sign (escrow EMC), claim (release EMC). Types and
 * balances are checked at the moment of use.
 */
public final class ContractService {

    private ContractService() {}

    // -- open ----------------------------------------------------------------

    public static void open(ServerPlayer player, InteractionHand hand) {
        // Anything other than a ContractItem in that hand ends the call silently, with no packet
        // sent.
        ItemStack stack = player.m_21120_(hand);
        if (!(stack.m_41720_() instanceof ContractItem)) return;
        BigInteger balance = KnowledgeSync.getEmc(player);

        boolean signed = ContractItem.isSigned(stack);
        java.util.UUID signer = ContractItem.signer(stack);
        // A blank contract has no Signer tag, so signer is null and mine is false.
        boolean mine = signer != null && signer.equals(Identity.uuid(player));

        // The age text is only worked out for signed contracts, and the last argument is an empty
        // message key, meaning no error.
        EmcNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new ContractOpenPacket(hand, signed, balance.toString(),
                        ContractItem.amount(stack).toString(), ContractItem.signerName(stack),
                        signed ? ContractItem.age(ContractItem.signedAt(stack)) : "", mine, ""));
    }

    /**
     * Builds the same packet as open but carries a message key, so the client sees fresh balance
     * and contract values next to the error.
     */
    private static void error(ServerPlayer player, InteractionHand hand, String key) {
        // Re-open so every visible number in the dialog is a live server read.
        ItemStack stack = player.m_21120_(hand);
        BigInteger balance = KnowledgeSync.getEmc(player);
        boolean signed = ContractItem.isSigned(stack);
        java.util.UUID signer = ContractItem.signer(stack);
        boolean mine = signer != null && signer.equals(Identity.uuid(player));

        EmcNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new ContractOpenPacket(hand, signed, balance.toString(),
                        ContractItem.amount(stack).toString(), ContractItem.signerName(stack),
                        signed ? ContractItem.age(ContractItem.signedAt(stack)) : "", mine, key));
    }

    // -- sign ----------------------------------------------------------------

    public static void sign(ServerPlayer player, InteractionHand hand, String input) {
        ItemStack stack = player.m_21120_(hand);
        // A missing contract or an already signed one is ignored without feedback.
        if (!(stack.m_41720_() instanceof ContractItem blank) || blank.isSigned()) {
            return; // not holding a blank contract
        }
        BigInteger balance = KnowledgeSync.getEmc(player);

        // ---- validate the amount ----
        String in = input.trim().toLowerCase();
        BigInteger amount;
        // For example, an input of " ALL " becomes "all" after trim and lowercase, so the whole
        // current balance is used.
        if (in.equals("all")) {
            amount = balance; // "all" is evaluated fresh on the server
        } else {
            // Only 1 to 30 digits pass, so signs, decimal points and separators fail: "1,000" is
            // rejected, while "000" passes here and is then caught by the zero check.
            if (!in.matches("[0-9]{1,30}")) {
                error(player, hand, "message.elsazo.contract.digits");
                return;
            }
            amount = new BigInteger(in);
        }
        // This catches an input of "0" and also "all" when the balance is zero.
        if (amount.signum() <= 0) {
            error(player, hand, "message.elsazo.contract.zero");
            return;
        }
        // With a balance of 500 and an input of 600, signing stops here and the balance is not
        // changed.
        if (amount.compareTo(balance) > 0) {
            error(player, hand, "message.elsazo.contract.not_enough");
            return;
        }

        // ---- escrow the deposit ----
        KnowledgeSync.setEmc(player, balance.subtract(amount));

        // The amount is stored as a decimal string so that ContractItem.amount can parse it back
        // as a BigInteger.
        ItemStack signed = new ItemStack(ModItems.SIGNED_CONTRACT.get());
        CompoundTag t = signed.m_41784_();
        t.m_128359_(ContractItem.TAG_AMOUNT, amount.toString());
        t.m_128362_(ContractItem.TAG_SIGNER, Identity.uuid(player));
        t.m_128359_(ContractItem.TAG_SIGNER_NAME, Identity.name(player.f_8924_, Identity.uuid(player)));
        // The wall-clock time in milliseconds is what ContractItem.age later measures against.
        t.m_128356_(ContractItem.TAG_SIGNED_AT, System.currentTimeMillis());

        // One blank is taken off the stack. If that empties the hand, the signed contract takes
        // its place. Otherwise it goes into the inventory, or is dropped if the inventory cannot
        // hold it.
        stack.m_41774_(1);
        if (stack.m_41619_()) {
            player.m_21008_(hand, signed);
        } else if (!player.m_150109_().m_150079_(signed)) {
            player.m_36176_(signed, false);
        }

        // ---- feedback ----
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11713_,
                SoundSource.PLAYERS, 1.0f, 0.8f);
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_144243_,
                SoundSource.PLAYERS, 0.8f, 0.6f);
        player.m_5661_(Component.m_237110_("message.elsazo.contract.signed",
                ContractItem.fmt(amount)).m_130940_(ChatFormatting.AQUA), false);
        // The audit entry uses the profile name, while the tag stored on the contract uses
        // Identity.name.
        EmcRegistry.get(player.f_8924_).audit(player.m_36316_().getName()
                + " signed a contract for " + amount + " EMC");
        // Close the dialog.
        EmcNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), ContractOpenPacket.closing());
    }

    // -- claim ---------------------------------------------------------------

    public static void claim(ServerPlayer player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Blank contracts and other items are ignored here.
        if (!ContractItem.isSigned(stack)) return;
        java.util.UUID me = Identity.uuid(player);
        java.util.UUID signer = ContractItem.signer(stack);

        // A contract without a Signer tag gets past this check, so anyone holding it can claim it.
        if (signer != null && signer.equals(me)) {
            error(player, hand, "message.elsazo.contract.own");
            return;
        }
        BigInteger amount = ContractItem.amount(stack);
        // A missing or unparsable amount reads as zero and is rejected before anything is
        // consumed.
        if (amount.signum() <= 0) {
            error(player, hand, "message.elsazo.contract.empty");
            return;
        }
        // The name is read before the shrink, because the stack may be empty afterwards.
        String signerName = ContractItem.signerName(stack);

        // Consume the contract before crediting its amount.
        stack.m_41774_(1);

        // ---- release the deposit, re-checked against the live ceiling ----
        BigInteger before = KnowledgeSync.getEmc(player);
        // The amount is added in full and then clamped. For example, with 100 before, a 50 claim
        // and a cap of 120, the balance ends at 120.
        KnowledgeSync.setEmc(player, before.add(amount));
        EmcRegistry registry = EmcRegistry.get(player.f_8924_);
        // May lower the balance back down to the player's cap.
        KnowledgeSync.clampCorelessEmc(player, registry);
        BigInteger after = KnowledgeSync.getEmc(player);

        // ---- feedback ----
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12275_,
                SoundSource.PLAYERS, 0.8f, 1.4f);
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11713_,
                SoundSource.PLAYERS, 1.0f, 1.2f);
        player.m_5661_(Component.m_237110_("message.elsazo.contract.claimed",
                ContractItem.fmt(amount), signerName).m_130940_(ChatFormatting.GREEN), false);
        // In that example 120 is below 150, so the capped message reports the final 120.
        if (after.compareTo(before.add(amount)) < 0) {
            player.m_5661_(Component.m_237110_("message.elsazo.contract.capped",
                    ContractItem.fmt(after)).m_130940_(ChatFormatting.RED), false);
        }
        // The audit always records the full contract amount, even when the clamp lowered the
        // balance.
        registry.audit(player.m_36316_().getName() + " claimed a contract for "
                + amount + " EMC signed by " + signerName);
        EmcNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), ContractOpenPacket.closing());
    }
}
