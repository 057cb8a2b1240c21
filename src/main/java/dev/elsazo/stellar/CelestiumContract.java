/*
 * Extends the Celestium-tier sword with added reach, fast mining on two block tags, and batch
 * breaking. Main-hand attribute modifiers gain two reach bonuses, built once and cached on the
 * item. When a break starts on the server, onBlockStartBreak uses findTreeBlocks for a block in
 * the log tag or findFaceNeighbors for a block in the first tool tag. It then breaks each position
 * through OreDropHandler.captureBreakDrops while the player's UUID sits in activeBreakers, so
 * nested break calls for that player fall through to normal breaking. The inventory-tick and hit
 * hooks add particles on top of the parent behaviour.
 */
package dev.elsazo.stellar;

import java.math.BigInteger;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Celestium Contract, blank or signed. A signed contract keeps in its tag the amount as a
 * decimal string, the signer's UUID and name, and the signing time in milliseconds.
 */
public class CelestiumContract extends Item {

    public static final String AMOUNT_KEY = "Amount";
    public static final String SIGNER_KEY = "Signer";
    public static final String SIGNER_NAME_KEY = "SignerName";
    public static final String SIGNED_AT_KEY = "SignedAt";

    private final boolean signed;

    public CelestiumContract(boolean signed, Properties properties) {
        super(properties);
        this.signed = signed;
    }

    public boolean isSigned() {
        return this.signed;
    }

    public static boolean isSignedContract(ItemStack stack) {
        return stack.m_41720_() instanceof CelestiumContract contract && contract.signed;
    }

    public static BigInteger getAmount(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128441_(AMOUNT_KEY)) {
            try {
                return new BigInteger(tag.m_128461_(AMOUNT_KEY));
            } catch (NumberFormatException ignored) {
                return BigInteger.ZERO;
            }
        }
        return BigInteger.ZERO;
    }

    @Nullable
    public static UUID getSigner(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128403_(SIGNER_KEY) ? tag.m_128342_(SIGNER_KEY) : null;
    }

    public static String getSignerName(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag == null ? "?" : tag.m_128461_(SIGNER_NAME_KEY);
    }

    public static long getSignedAt(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag == null ? 0L : tag.m_128454_(SIGNED_AT_KEY);
    }

    public static String formatAmount(BigInteger amount) {
        return NumberFormat.getIntegerInstance(Locale.US).format(amount);
    }

    public static String formatElapsed(long signedAt) {
        long seconds = Math.max(0L, (System.currentTimeMillis() - signedAt) / 1000L);
        if (seconds < 60L) return seconds + " s";
        long minutes = seconds / 60L;
        if (minutes < 60L) return minutes + " min";
        long hours = minutes / 60L;
        if (hours < 48L) return hours + " h " + minutes % 60L + " min";
        return hours / 24L + " d " + hours % 24L + " h";
    }

    /** Right-click passes the contract to {@link ContractHandler} on the server, blank or signed. */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (player instanceof ServerPlayer serverPlayer) {
            ContractHandler.sendContractInfo(serverPlayer, hand);
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        return this.signed;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        if (!this.signed) {
            tooltip.add(Component.m_237115_("tooltip.elsazo.contract.blank").m_130940_(ChatFormatting.GRAY));
            return;
        }
        tooltip.add(Component.m_237110_("tooltip.elsazo.contract.amount", formatAmount(getAmount(stack)))
            .m_130940_(ChatFormatting.AQUA));
        tooltip.add(Component.m_237110_("tooltip.elsazo.contract.signer", getSignerName(stack), formatElapsed(getSignedAt(stack)))
            .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.elsazo.contract.claim").m_130940_(ChatFormatting.DARK_GRAY));
    }
}
