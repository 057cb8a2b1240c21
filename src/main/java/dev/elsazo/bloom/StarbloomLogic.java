/*
 * Runs the server side of Starbloom upgrades. upgrade checks the distance, the block entity and
 * ownership. It then looks up the next cost, checks and removes the cost items unless m_7500_ is
 * true, and raises the level in both the block entity and BloomSavedData. Then it plays effects,
 * sends a message and resyncs. sendSync sends a BloomSyncPacket to one player with the number of
 * next-upgrade items they hold. formatEmc shortens large EMC values for display.
 */
package dev.elsazo.bloom;

import dev.elsazo.core.MessageThrottle;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.network.NetworkHandler;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.PacketDistributor;

/** Authoritative upgrade logic, callable server-side. */
public final class StarbloomLogic {
    private StarbloomLogic() {
    }

    /** Sends the bloom's current state + the player's matching upgrade-item count to that player. */
    public static void sendSync(ServerPlayer player, StarbloomBlockEntity bloom) {
        int level = bloom.getStarLevel();
        StarbloomLevel.UpgradeCost next = StarbloomLevel.getUpgrade(level);
        // A bloom at its last level has no further upgrade entry.
        int have = next == null ? 0 : countItem(player.m_150109_(), next.item().get());
        // Ownership is judged by PlayerIdentity's UUID, not the player's own id field.
        boolean isOwner = PlayerIdentity.getPlayerUuid(player).equals(bloom.getOwner());
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new BloomSyncPacket(bloom.m_58899_(), level, bloom.getOwnerName(), isOwner, have));
    }

    /**
     * Consumes the upgrade cost and advances the bloom. Non-owners cannot upgrade.
     */
    public static void upgrade(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.m_284548_();
        // Gives up silently when the distance measure to the block centre exceeds 64.0 or the
        // block entity there is not a Starbloom.
        if (player.m_20238_(pos.m_252807_()) > 64.0 || !(level.m_7702_(pos) instanceof StarbloomBlockEntity bloom)) {
            return;
        }

        if (!PlayerIdentity.getPlayerUuid(player).equals(bloom.getOwner())) {
            MessageThrottle.isDuplicateMessage(player, Component.m_237115_("message.elsazo.starbloom.not_owner"));
            return;
        }

        int level0 = bloom.getStarLevel();
        StarbloomLevel.UpgradeCost next = StarbloomLevel.getUpgrade(level0);
        if (next == null) {
            return; // already max
        }
        Item costItem = next.item().get();
        // When m_7500_ is true the item check and the removal are both skipped.
        if (!player.m_7500_() && countItem(player.m_150109_(), costItem) < next.count()) {
            MessageThrottle.isDuplicateMessage(player, Component.m_237110_("message.elsazo.starbloom.need",
                    next.count(), new ItemStack(costItem).m_41786_()));
            // Resyncs so the open screen shows the real item count after the refusal.
            sendSync(player, bloom);
            return;
        }
        if (!player.m_7500_()) {
            removeItem(player.m_150109_(), costItem, next.count());
        }

        // Keep the current owner; only the level advances.
        int newLevel = level0 + 1;
        bloom.setOwner(bloom.getOwner(), bloom.getOwnerName(), newLevel);
        // The saved registry must match the block entity, otherwise the tick payout would keep
        // using the old rate.
        BloomSavedData.get(player.f_8924_).put(level.m_46472_(), pos, bloom.getOwner(), newLevel);

        double cx = pos.m_123341_() + 0.5;
        double cy = pos.m_123342_() + 0.85;
        double cz = pos.m_123343_() + 0.5;
        // The burst grows with level: newLevel 3 gives 20 + 18 = 38 particles at speed 0.09.
        level.m_8767_(ParticleTypes.f_123810_, cx, cy, cz, 20 + newLevel * 6, 0.25, 0.25, 0.25, 0.06 + newLevel * 0.01);
        level.m_8767_(ParticleTypes.f_123809_, cx, cy, cz, 40, 0.4, 0.4, 0.4, 0.5);
        level.m_5594_(null, pos, SoundEvents.f_144243_, SoundSource.BLOCKS, 1.2F, 0.6F + newLevel * 0.08F);
        // Levels 10 and above get a different second sound and an extra 80-particle burst.
        level.m_5594_(null, pos, newLevel >= 10 ? SoundEvents.f_12496_ : SoundEvents.f_12275_, SoundSource.BLOCKS, 0.8F, 1.0F);
        if (newLevel >= 10) {
            level.m_8767_(ParticleTypes.f_123767_, cx, cy, cz, 80, 0.3, 0.6, 0.3, 0.4);
        }

        MessageThrottle.sendSuccess(player, Component.m_237110_("message.elsazo.starbloom.upgraded",
                newLevel, String.format(Locale.ROOT, "%,d", StarbloomLevel.getEmcRate(newLevel))));
        sendSync(player, bloom);
    }

    static int countItem(Inventory inventory, Item item) {
        int total = 0;
        // Scans only the inventory's f_35974_ list, so items held elsewhere are not counted.
        for (ItemStack stack : inventory.f_35974_) {
            if (stack.m_150930_(item)) {
                total += stack.m_41613_();
            }
        }
        return total;
    }

    /**
     * Takes from matching stacks in list order until the count is met; upgrade has already checked
     * the total, so remaining reaches 0.
     */
    private static void removeItem(Inventory inventory, Item item, int count) {
        int remaining = count;
        for (ItemStack stack : inventory.f_35974_) {
            if (remaining <= 0) {
                break;
            }
            if (stack.m_150930_(item)) {
                int take = Math.min(remaining, stack.m_41613_());
                stack.m_41774_(take);
                remaining -= take;
            }
        }
        inventory.m_6596_();
    }

    /**
     * Adaptive short formatting: values under 1,000 print exactly ("842"); from 1,000 up they collapse
     * to one decimal plus the largest fitting k/M/B/T/Q suffix ("1.2k", "4.8M"), with the decimal
     * dropped once the value reaches 100 ("412k") or when it is ".0".
     */
    public static String formatEmc(long emc) {
        // Values below 1000, negatives included, print unchanged.
        if (emc < 1000L) {
            return Long.toString(emc);
        }
        String[] unit = {"k", "M", "B", "T", "Q"};
        double value = emc;
        int u = -1;
        // Divides by 1000 per suffix step and stops at "Q". Example: Long.MAX_VALUE divides five
        // times to about 9223 and prints "9223Q".
        while (value >= 1000.0 && u < unit.length - 1) {
            value /= 1000.0;
            u++;
        }
        // Example: 1,234,567 becomes 1.234567 with "M", giving "1.2M". 1,000 formats as "1.0",
        // loses ".0" and gives "1k". 999,950 becomes 999.95, truncated to "999k".
        String number = value < 100.0
                ? String.format(Locale.ROOT, "%.1f", value).replace(".0", "")
                : Long.toString((long) value);
        return number + unit[u];
    }
}
