/*
 * Implements a held item that, every tenth tick while selected or in the off hand, finds the
 * user's souls in the SoulLedger and reports where the nearest one is on the action bar. The
 * per-tick method asks locate for each soul's place and keeps the nearest positioned target, or
 * else the first soul that has no position. It then picks one of three readouts: a bearing with a
 * particle line when the target shares the player's dimension, the other dimension's name, or the
 * label alone. locate checks its cases in a fixed order: a burned soul, then the vault, then the
 * online carrier, then the carrier's backpack, then offline.
 */
package dev.elsazo.gadget;

import dev.elsazo.backpack.BackpackStore;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.ultima.SoulLedger;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The seeker. While selected or held in the off hand it points toward the souls belonging to its
 * user; each soul's whereabouts are derived from the {@link SoulLedger} (its carrier, the vault, or
 * the carrier's backpack).
 */
public class SoulSeeker extends Item {

    /**
     * Eight bearing glyphs at 45-degree steps: index 0 points straight ahead, and each following
     * index turns one step clockwise.
     */
    private static final String[] ARROWS = {
            "↑","↗","→","↘","↓","↙","←","↖"
    };

    public SoulSeeker(Properties properties) {
        super(properties.m_41487_(1).m_41497_(Rarity.UNCOMMON));
    }

    /**
     * A null dimension or position means the soul has no place that can be pointed at, and only
     * its label is shown. The label is always set.
     */
    private record SeekTarget(@Nullable ResourceKey<Level> dimension, @Nullable Vec3 position,
                              net.minecraft.network.chat.Component label) {}

    @Override
    public void m_6883_(@NotNull ItemStack stack, @NotNull Level level, @NotNull Entity entity,
                              int slot, boolean selected) {
        if (!(entity instanceof ServerPlayer player)) return;
        // Returns early on nine of every ten ticks, so the ledger is loaded and scanned at most
        // once per ten ticks.
        if (player.f_19797_ % 10 != 0) return;
        // The nearest located soul drives the readout and the beam; a soul without a known position is the fallback.
        if (!selected && player.m_21206_() != stack) return;
        MinecraftServer server = player.f_8924_;
        SoulLedger ledger = SoulLedger.load(server);
        UUID myId = PlayerIdentity.getPlayerUuid(player);

        SeekTarget nearest = null;
        double bestDistance = Double.MAX_VALUE;
        SeekTarget distant = null;
        for (SoulLedger.SoulEntry soul : ledger.souls.values()) {
            if (!soul.victim.equals(myId)) continue;
            SeekTarget target = locate(server, ledger, soul);
            if (target.position != null && target.dimension != null) {
                // A soul in another dimension gets a fixed distance of one billion, so any
                // same-dimension soul beats it. Because the comparison is strict, the first such
                // soul seen is kept among several.
                double distance = target.dimension.equals(player.m_9236_().m_46472_())
                        ? target.position.m_82554_(player.m_20182_()) : 1_000_000_000d;
                if (distance < bestDistance) {
                    bestDistance = distance;
                    nearest = target;
                }
            } else if (distant == null) {
                // Only the first soul without a position is kept, in the ledger's iteration order;
                // it is shown only when no soul has a position.
                distant = target;
            }
        }

        // Reached only when the user has no entries in the ledger.
        if (nearest == null && distant == null) {
            player.m_5661_(
                    net.minecraft.network.chat.Component.m_237115_("message.elsazo.seeker.free")
                            .m_130940_(ChatFormatting.AQUA), true);
            return;
        }
        // Same-dimension beacon: bearing relative to where the player is facing, plus range/altitude.
        if (nearest != null && nearest.dimension.equals(player.m_9236_().m_46472_())) {
            Vec3 toTarget = nearest.position.m_82546_(player.m_20182_());
            // The angle uses the same convention as the player's yaw, where 0 faces +Z. A target
            // due east (dx 10, dz 0) gives -90; with yaw 0 the difference is -90, which rounds to
            // -2, floorMod 8 gives 6, and the arrow is "←", to the left of a player facing south.
            double desired = Math.toDegrees(Math.atan2(-toTarget.f_82479_, toTarget.f_82481_));
            int facing = Math.floorMod(Math.round((float) ((desired - player.m_146908_()) / 45.0)), 8);
            // The altitude part appears only beyond three blocks: dy 5 adds "above" with 5, dy -5
            // adds "below" with 5, and dy 2 adds an empty component.
            int dy = (int) Math.round(toTarget.f_82480_);
            var altitude = dy > 3
                    ? net.minecraft.network.chat.Component.m_237110_("message.elsazo.seeker.above", dy)
                    : dy < -3
                    ? net.minecraft.network.chat.Component.m_237110_("message.elsazo.seeker.below", -dy)
                    : net.minecraft.network.chat.Component.m_237119_();
            player.m_5661_(
                    net.minecraft.network.chat.Component.m_237110_("message.elsazo.seeker.point",
                            nearest.label, ARROWS[facing], (int) bestDistance, altitude)
                            .m_130940_(ChatFormatting.AQUA), true);
            // The beacon: a short particle line from the hand out toward the target, sent only to
            // this player, four particles every ten ticks.
            Vec3 dir = toTarget.m_82541_();
            ServerLevel serverLevel = player.m_284548_();
            for (int i = 2; i <= 5; i++) {
                // Steps i = 2 to 5 place points 1.6, 2.4, 3.2 and 4.0 blocks along the unit
                // direction, starting 0.4 below the eye.
                Vec3 point = player.m_146892_().m_82520_(0, -0.4, 0).m_82549_(dir.m_82490_(i * 0.8));
                serverLevel.m_8624_(player, ParticleTypes.f_123745_, false,
                        point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.02, 0.02, 0.02, 0.0);
            }
        } else {
            // Here either the nearest target is in another dimension, or only a position-less
            // target exists, in which case the dimension part is left empty.
            SeekTarget whichever = nearest != null ? nearest : distant;
            var where = nearest != null
                    ? net.minecraft.network.chat.Component.m_237110_("message.elsazo.seeker.other_dim",
                            nearest.dimension.m_135782_().m_135815_())
                    : net.minecraft.network.chat.Component.m_237119_();
            player.m_5661_(
                    net.minecraft.network.chat.Component.m_237110_("message.elsazo.seeker.far",
                            whichever.label, where).m_130940_(ChatFormatting.DARK_AQUA), true);
        }
    }

    /** Resolves where a soul is right now. */
    private static SeekTarget locate(MinecraftServer server, SoulLedger ledger, SoulLedger.SoulEntry soul) {
        // Any nonzero burnedUntil takes priority over every other case. The remaining time is
        // rounded up in units of 1200 and never drops below 1: 1300 remaining gives (1300 + 1199)
        // / 1200 = 2, and 0 or a negative value gives 1.
        if (soul.burnedUntil > 0) {
            long ticks = server.m_129783_().m_46467_();
            long cooldown = Math.max(1, (soul.burnedUntil - ticks + 1199) / 1200);
            return new SeekTarget(null, null,
                    net.minecraft.network.chat.Component.m_237110_("message.elsazo.seeker.burned", cooldown));
        }
        if (soul.carrier == null) {
            // A soul without a carrier is in the vault, which is the chest recorded for the
            // ledger's wielder. If there is no wielder or no chest, the result is "vault_unknown".
            SoulLedger.ChestLocation vault = ledger.wielder == null ? null : ledger.chests.get(ledger.wielder);
            return vault != null
                    ? new SeekTarget(vault.level(), Vec3.m_82512_(vault.pos()),
                            net.minecraft.network.chat.Component.m_237115_("message.elsazo.seeker.vault"))
                    : new SeekTarget(null, null,
                            net.minecraft.network.chat.Component.m_237115_("message.elsazo.seeker.vault_unknown"));
        }
        // An online carrier is tracked live, with its own dimension and position.
        ServerPlayer holder = PlayerIdentity.findPlayer(server, soul.carrier);
        if (holder != null) {
            return new SeekTarget(holder.m_9236_().m_46472_(), holder.m_20182_(),
                    net.minecraft.network.chat.Component.m_237110_("message.elsazo.seeker.carrier",
                            PlayerIdentity.displayName(server, soul.carrier)));
        }
        // Carrier offline: point at the carrier's backpack.
        for (BackpackStore.BackpackEntry backpack : BackpackStore.get(server).packs.values()) {
            // The first backpack owned by the carrier wins, in the store's iteration order.
            if (backpack.owner.equals(soul.carrier)) {
                return new SeekTarget(backpack.dimension, backpack.position,
                        net.minecraft.network.chat.Component.m_237110_("message.elsazo.seeker.backpack", backpack.name));
            }
        }
        return new SeekTarget(null, null, net.minecraft.network.chat.Component.m_237115_("message.elsazo.seeker.offline"));
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level,
                                @NotNull List<net.minecraft.network.chat.Component> tooltip,
                                @NotNull TooltipFlag flag) {
        // Adds a single gray translated line.
        tooltip.add(net.minecraft.network.chat.Component.m_237115_("tooltip.elsazo.soul_seeker")
                .m_130940_(ChatFormatting.GRAY));
    }
}
