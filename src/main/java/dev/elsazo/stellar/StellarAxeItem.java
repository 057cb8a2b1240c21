package dev.elsazo.stellar;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import dev.elsazo.boss.RealmTeleport;
import dev.elsazo.core.TrackedCollections;

/**
 * Stellar axe with three properties:
 *
 *   1. Tree feller: breaking a log fells the whole connected tree, collecting
 *      the drops. Sneaking suppresses it. The felled log count is capped by
 *      tier (100, or 150 for Celestium).
 *   2. Damage: flat mainhand attack damage (30, or 50 for Celestium).
 *   3. Mining: 32x speed on its mineable blocks (48x for Celestium),
 *      and 1x on everything else.
 */
public class StellarAxeItem extends AxeItem {

    private final StellarTier tier;
    private final Multimap<Attribute, AttributeModifier> axeAttributeModifiers;

    public StellarAxeItem(StellarTier tier, Properties props) {
        // Vanilla AxeItem base damage is overridden via attribute modifiers below.
        // baseDam=0, attackSpeed=-3.0.
        super(tier, 0.0F, -3.0F, props.m_41487_(1).m_41486_());
        this.tier = tier;

        ImmutableMultimap.Builder<Attribute, AttributeModifier> builder = ImmutableMultimap.builder();
        // The player's base attack damage is 1, hence the -1: 30 gives +29 and a total of 30
        // (Celestium: +49, total 50).
        builder.put(Attributes.f_22281_,
                new AttributeModifier(f_41374_, "Weapon modifier",
                        getAttackDamage() - 1.0F, AttributeModifier.Operation.ADDITION));
        builder.put(Attributes.f_22283_,
                new AttributeModifier(f_41375_, "Weapon modifier",
                        -3.0, AttributeModifier.Operation.ADDITION));
        this.axeAttributeModifiers = builder.build();
    }

    public StellarTier getTier() {
        return tier;
    }

    /** Flat mainhand attack damage. */
    public float getAttackDamage() {
        return this.tier.isCelestium() ? 50.0F : 30.0F;
    }

    /** Most logs the tree feller will take per swing. */
    public int getMaxVeinBlocks() {
        return this.tier.isCelestium() ? 150 : 100;
    }

    @Override
    @NotNull
    public Multimap<Attribute, AttributeModifier> m_7167_(@NotNull EquipmentSlot slot) {
        // The custom modifiers apply to the main hand only. Other slots fall back to the parent.
        return slot == EquipmentSlot.MAINHAND ? this.axeAttributeModifiers : super.m_7167_(slot);
    }

    @Override
    public float m_8102_(@NotNull ItemStack stack, @NotNull BlockState state) {
        // Example: a Celestium axe on a block tagged for axes gives 48. Blocks outside that tag
        // always get 1.
        return state.m_204336_(BlockTags.f_144280_) ? (this.tier.isCelestium() ? 48.0F : 32.0F) : 1.0F;
    }

    // ── Tree feller ──

    /**
     * Re-entry guard: breaking the tree's blocks must not start another felling
     * for the same player. One tree at a time per player.
     */
    private static final Set<UUID> breakingPlayers =
            TrackedCollections.registerCollection(new HashSet<>());

    @Override
    public boolean onBlockStartBreak(ItemStack stack, BlockPos pos, Player player) {
        if (!(player instanceof ServerPlayer serverPlayer)
                || !(player.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        // The guard is checked first, so block breaks made during a felling never start another
        // one.
        if (breakingPlayers.contains(serverPlayer.m_20148_())
                || serverPlayer.m_6144_()         // sneak: break a single block
                || RealmTeleport.isRealm(level)
                || !level.m_8055_(pos).m_204336_(BlockTags.f_13106_)) {
            return false;
        }
        List<BlockPos> trunk = CelestiumMultitool.findTreeBlocks(level, pos);
        // Only the origin was found, so the normal single-block break goes ahead.
        if (trunk.size() <= 1) {
            // A single block is no tree → no feller.
            return false;
        }

        List<ItemStack> drops = new ArrayList<>();
        // Log count is capped by the tier; other blocks are not.
        int logs = 0;
        // Added before any block breaks and removed in finally, so an exception cannot leave the
        // player unable to fell again.
        breakingPlayers.add(serverPlayer.m_20148_());
        try {
            for (BlockPos p : trunk) {
                BlockState st = level.m_8055_(p);
                // Positions already turned to air are skipped and never counted as logs.
                if (st.m_60795_()) {
                    continue;
                }
                if (st.m_204336_(BlockTags.f_13106_)) {
                    // Logs past the cap are still counted but left standing. Non-log blocks in the
                    // tree are broken regardless, e.g. Celestium stops at log 150 while leaves
                    // keep going.
                    if (++logs > getMaxVeinBlocks()) {
                        continue;
                    }
                }
                OreDropHandler.captureBreakDrops(serverPlayer, level, p, stack, drops);
            }
        } finally {
            breakingPlayers.remove(serverPlayer.m_20148_());
        }
        if (!drops.isEmpty()) {
            // Leftover drops: tell the player the inventory is full.
            serverPlayer.m_5661_(Component.m_237115_("message.elsazo.multitool.full")
                    .m_130940_(ChatFormatting.GRAY), true);
        }
        level.m_5594_(null, pos, SoundEvents.f_12630_, SoundSource.PLAYERS, 1.2F, 0.7F);
        // Returning true stops the normal break of pos. The origin block is broken only if
        // findTreeBlocks included it.
        return true;
    }

    /** The axe never takes damage. */
    @Override
    public boolean m_41465_() {
        return false;
    }

    @Override
    public boolean isDamageable(ItemStack stack) {
        return false;
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        return true;
    }

    @Override
    public boolean m_8120_(ItemStack stack) {
        return false;
    }

    @Override
    public boolean m_41386_(DamageSource source) {
        return false;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag isAdvanced) {
        tooltip.add(Component.m_237110_("tooltip.elsazo.stellar_axe",
                getMaxVeinBlocks()).m_130940_(ChatFormatting.GOLD));
        tooltip.add(Component.m_237115_("tooltip.elsazo.stellar_axe.sneak")
                .m_130940_(ChatFormatting.DARK_GRAY));
        super.m_7373_(stack, level, tooltip, isAdvanced);
    }
}
