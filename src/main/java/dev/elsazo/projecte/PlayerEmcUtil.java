package dev.elsazo.projecte;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import moze_intel.projecte.api.capabilities.PECapabilities;
import moze_intel.projecte.api.capabilities.block_entity.IEmcStorage;
import moze_intel.projecte.api.capabilities.item.IItemEmcHolder;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * EMC accounting that includes the EMC stored on carried items exposing ProjectE's
 * {@link IItemEmcHolder} capability (such as Stars).
 */
public final class PlayerEmcUtil {

    private PlayerEmcUtil() {}

    /** Every stack in the player's main inventory, armour and offhand. */
    private static List<ItemStack> carried(final ServerPlayer player) {
        final Inventory inv = player.m_150109_();
        final List<ItemStack> out = new ArrayList<>(inv.f_35974_);
        out.addAll(inv.f_35975_);
        out.addAll(inv.f_35976_);
        return out;
    }

    /** The EMC stored on all carried EMC-holding items. */
    public static BigInteger getPlayerEmc(final ServerPlayer player) {
        BigInteger total = BigInteger.ZERO;
        for (ItemStack stack : carried(player)) {
            if (stack.m_41619_()) {
                continue;
            }
            final IItemEmcHolder holder = stack.getCapability(PECapabilities.EMC_HOLDER_ITEM_CAPABILITY)
                    .resolve().orElse(null);
            if (holder != null) {
                // Each holder's long value is widened to BigInteger, so the sum cannot overflow.
                total = total.add(BigInteger.valueOf(holder.getStoredEmc(stack)));
            }
        }
        return total;
    }

    /** Balance plus held item EMC. */
    public static BigInteger getTotalEmc(final ServerPlayer player) {
        return EmcKnowledgeManager.getEmc(player).add(getPlayerEmc(player));
    }

    /**
     * Remove up to {@code amount} EMC from the carried items, spilling across them; {@code null}
     * empties them all. The player's menu is resynced once if anything was drained. Returns what was
     * actually drained.
     */
    public static BigInteger extractPlayerEmc(final ServerPlayer player, final BigInteger amount) {
        // A zero or negative amount drains nothing, because every stack is then skipped.
        BigInteger remaining = amount;
        BigInteger drained = BigInteger.ZERO;
        for (ItemStack stack : carried(player)) {
            // Once a positive amount is used up, the remaining stacks are skipped. With null, the
            // loop never stops early.
            if (stack.m_41619_() || remaining != null && remaining.signum() <= 0) {
                continue;
            }
            final IItemEmcHolder holder = stack.getCapability(PECapabilities.EMC_HOLDER_ITEM_CAPABILITY)
                    .resolve().orElse(null);
            if (holder == null) {
                continue;
            }
            final long stored = holder.getStoredEmc(stack);
            // want is capped at the stack's stored EMC, so longValueExact cannot throw. For
            // example, remaining 500 with 300 stored asks for 300.
            final long want = remaining == null ? stored : remaining.min(BigInteger.valueOf(stored)).longValueExact();
            if (want <= 0) {
                continue;
            }
            // Only what extractEmc reports is counted. Any shortfall carries on to the next stack.
            final long got = holder.extractEmc(stack, want, IEmcStorage.EmcAction.EXECUTE);
            if (got > 0) {
                drained = drained.add(BigInteger.valueOf(got));
                if (remaining != null) {
                    remaining = remaining.subtract(BigInteger.valueOf(got));
                }
            }
        }
        // The menu is resynced once after the loop, not per stack, and not at all when nothing was
        // drained.
        if (drained.signum() > 0) {
            player.f_36095_.m_38946_();
        }
        return drained;
    }

}
