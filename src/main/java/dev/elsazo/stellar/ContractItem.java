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
 * EMC in deed form.
 *
 * Signing a blank contract takes EMC from the player's balance and produces a
 * signed contract that carries the amount and the signer. Another player who
 * claims a signed contract gets the EMC added to their balance and the
 * contract is consumed.
 *
 * Amounts are stored as an NBT string so that no EMC value ever passes
 * through a number type that could overflow.
 */
public class ContractItem extends Item {

    /**
     * Amounts are stored as decimal strings and read back through BigInteger, so a value larger
     * than a long survives a save and load unchanged.
     */
    public static final String TAG_AMOUNT = "Amount";
    public static final String TAG_SIGNER = "Signer";
    public static final String TAG_SIGNER_NAME = "SignerName";
    public static final String TAG_SIGNED_AT = "SignedAt";

    private final boolean signed;

    public ContractItem(boolean signed, Properties props) {
        super(props);
        this.signed = signed;
    }

    public boolean isSigned() {
        return signed;
    }

    // -- deed accessors ------------------------------------------------------

    public static boolean isSigned(ItemStack stack) {
        // This reads the item's own signed flag and never the tags, so a blank contract carrying
        // stray tags still counts as unsigned.
        return stack.m_41720_() instanceof ContractItem c && c.signed;
    }

    public static BigInteger amount(ItemStack stack) {
        CompoundTag t = stack.m_41783_();
        // A stack with no tag or no amount key reads as zero, and claim refuses zero, so such a
        // deed can never pay out.
        if (t == null || !t.m_128441_(TAG_AMOUNT)) return BigInteger.ZERO;
        try {
            return new BigInteger(t.m_128461_(TAG_AMOUNT));
        } catch (NumberFormatException e) {
            return BigInteger.ZERO;
        }
    }

    @Nullable
    public static UUID signer(ItemStack stack) {
        CompoundTag t = stack.m_41783_();
        // Null when no signer is stored. Callers treat null as "not the holder's own deed".
        return t != null && t.m_128403_(TAG_SIGNER) ? t.m_128342_(TAG_SIGNER) : null;
    }

    public static String signerName(ItemStack stack) {
        CompoundTag t = stack.m_41783_();
        // "?" appears only when the stack has no tag at all.
        return t == null ? "?" : t.m_128461_(TAG_SIGNER_NAME);
    }

    public static long signedAt(ItemStack stack) {
        CompoundTag t = stack.m_41783_();
        return t == null ? 0L : t.m_128454_(TAG_SIGNED_AT);
    }

    /** Thousands-separated decimal. */
    public static String fmt(BigInteger v) {
        // Locale.US fixes the separator regardless of the server locale, for example 1234567
        // becomes "1,234,567".
        return NumberFormat.getIntegerInstance(Locale.US).format(v);
    }

    /** Compact age of a timestamp in seconds, minutes, hours or days. */
    public static String age(long signedAtMillis) {
        // A timestamp in the future is clamped to "0 s". Hours are shown up to 47, so 90000 s
        // gives "25 h 0 min" and 180000 s gives "2 d 2 h".
        long s = Math.max(0L, (System.currentTimeMillis() - signedAtMillis) / 1000L);
        if (s < 60) return s + " s";
        long m = s / 60;
        if (m < 60) return m + " min";
        long h = m / 60;
        if (h < 48) return h + " h " + (m % 60) + " min";
        return (h / 24) + " d " + (h % 24) + " h";
    }

    // -- behaviour ------------------------------------------------------------

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Only the server opens the dialog, because the values it shows come from server-side
        // balances.
        if (player instanceof ServerPlayer sp) {
            ContractService.open(sp, hand);
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    /** Signed contracts render with the enchantment glint. */
    @Override
    public boolean m_5812_(ItemStack stack) {
        return signed;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tip, TooltipFlag flag) {
        if (!signed) {
            tip.add(Component.m_237115_("tooltip.elsazo.contract.blank").m_130940_(ChatFormatting.GRAY));
            return;
        }
        tip.add(Component.m_237110_("tooltip.elsazo.contract.amount", fmt(amount(stack)))
                .m_130940_(ChatFormatting.AQUA));
        tip.add(Component.m_237110_("tooltip.elsazo.contract.signer", signerName(stack), age(signedAt(stack)))
                .m_130940_(ChatFormatting.GRAY));
        tip.add(Component.m_237115_("tooltip.elsazo.contract.claim").m_130940_(ChatFormatting.DARK_GRAY));
    }
}
