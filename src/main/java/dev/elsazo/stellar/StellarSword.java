/*
 * An unbreakable sword for the two stellar tiers. Its damage, fixed built-in enchantment levels,
 * sweep size and tooltip all depend on whether the tier is celestium. A server-side hit deals the
 * full attack damage to other nearby living entities, sparing players that are allies in the
 * attacker's zone and entities that WardGuard refuses. Right-click hands off to
 * CelestialArtAbilities.smite on the server. The tooltip reads the art mode and cooldowns from the
 * same class.
 */
package dev.elsazo.stellar;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import dev.elsazo.core.CoreActions;
import dev.elsazo.core.WardGuard;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.data.ZoneState;
import dev.elsazo.registry.EnchantmentRegistry;

import org.jetbrains.annotations.Nullable;

public class StellarSword extends SwordItem {

    private final StellarTier material;
    private final Multimap<Attribute, AttributeModifier> attributeModifiers;

    public StellarSword(StellarTier material, Item.Properties properties) {
        // The base values given to super do not decide main-hand stats, because m_7167_ returns
        // this class's own map for MAINHAND.
        super(material, 3, -2.4f, properties.m_41487_(1).m_41486_());
        // material must be assigned before the builder calls getAttackDamage(), which reads it.
        this.material = material;

        ImmutableMultimap.Builder<Attribute, AttributeModifier> builder = ImmutableMultimap.builder();
        // The modifier adds getAttackDamage() - 1.0, which is 299 for stellarite and 499 for
        // celestium.
        builder.put(Attributes.f_22281_, new AttributeModifier(f_41374_,
                "Weapon modifier", getAttackDamage() - 1.0f, AttributeModifier.Operation.ADDITION));
        builder.put(Attributes.f_22283_, new AttributeModifier(f_41375_,
                "Weapon modifier", -2.4, AttributeModifier.Operation.ADDITION));
        // The map is built once and shared by every call to m_7167_.
        this.attributeModifiers = builder.build();
    }

    public StellarTier getMaterial() {
        return material;
    }

    public float getAttackDamage() {
        return material.isCelestium() ? 500.0f : 300.0f;
    }

    public int getSmiteLevel() {
        return material.isCelestium() ? 4 : 3;
    }

    public int getCustomEnchantLevel() {
        return material.isCelestium() ? 5 : 3;
    }

    @Override
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        // Only the main hand gets the custom modifiers. Every other slot falls back to super.
        return slot == EquipmentSlot.MAINHAND ? attributeModifiers : super.m_7167_(slot);
    }

    @Override
    public int getEnchantmentLevel(ItemStack stack, Enchantment enchantment) {
        // These two levels come from the tier, not from the stack's stored data, so they hold even
        // on a stack with no enchantments.
        if (enchantment == Enchantments.f_44980_) return getSmiteLevel();
        if (enchantment == EnchantmentRegistry.starPower.get()) return getCustomEnchantLevel();
        return super.getEnchantmentLevel(stack, enchantment);
    }

    @Override
    public Map<Enchantment, Integer> getAllEnchantments(ItemStack stack) {
        // Copying into a new HashMap means the two puts do not touch the map returned by super.
        // The puts overwrite any stored level for these two enchantments with the fixed ones.
        Map<Enchantment, Integer> enchantments = new HashMap<>(super.getAllEnchantments(stack));
        enchantments.put(Enchantments.f_44980_, getSmiteLevel());
        enchantments.put(EnchantmentRegistry.starPower.get(), getCustomEnchantLevel());
        return enchantments;
    }

    @Override
    public boolean m_41465_() {
        return false;
    }

    /**
     * This reports every stack as not damageable, alongside the other constant overrides that
     * refuse damage and repair.
     */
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
    public boolean isRepairable(ItemStack stack) {
        return false;
    }

    /** Horizontal reach of the sweep around the struck target. */
    public double getAttackRange() {
        // For celestium the sweep reaches 3 blocks horizontally and 1 block vertically. For
        // stellarite it reaches 2 and 0.5.
        return material.isCelestium() ? 3.0 : 2.0;
    }

    @Override
    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        // The sweep, the m_36346_ call and the sound run only for a server player attacker. super
        // is still called for every attacker.
        if (attacker instanceof ServerPlayer player) {
            double range = getAttackRange();
            double yRange = material.isCelestium() ? 1.0 : 0.5;
            // Sweep damage to every other eligible living entity around the struck target, sparing allied players.
            AABB area = target.m_20191_().m_82377_(range, yRange, range);
            // zone can be null, and in that case no player is spared as an ally.
            ZoneState zone = ZoneManager.get(player.f_8924_).getZone(PlayerIdentity.getPlayerUuid(player));
            for (LivingEntity nearby : player.m_284548_().m_45976_(LivingEntity.class, area)) {
                // Apart from excluding the target and the attacker, three entity checks, the ally
                // check and WardGuard.canAttackEntity must all pass.
                if (nearby != target && nearby != player && nearby.m_6084_() && nearby.m_5789_() && !nearby.m_5833_()
                        && !(nearby instanceof ServerPlayer sp && zone != null
                                && zone.getAlly(PlayerIdentity.getPlayerUuid(sp)) != null)
                        && WardGuard.canAttackEntity(player, nearby)) {
                    nearby.f_19802_ = 0;
                    // Each swept entity takes the full getAttackDamage(), with no falloff by
                    // distance.
                    nearby.m_6469_(player.m_269291_().m_269075_(player), getAttackDamage());
                }
            }
            player.m_36346_();
            // A lower pitch marks the celestium sweep, 0.7 against 0.9.
            player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_12317_, SoundSource.PLAYERS, 1.0f, material.isCelestium() ? 0.7f : 0.9f);
        }
        return super.m_7579_(stack, target, attacker);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Right-click smites; the art key casts the art (CelestialArtPacket). The smite fires on
        // the server only. The stack is returned on both sides, with level.f_46443_ passed through.
        if (player instanceof ServerPlayer serverPlayer) {
            CelestialArtAbilities.smite(serverPlayer, stack, material.isCelestium());
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    /**
     * Nothing is added when remaining is zero or negative, so expired cooldowns leave no line.
     */
    private static void addCooldownTooltip(List<Component> tooltip, long remaining) {
        if (remaining > 0L) {
            tooltip.add(Component.m_237110_("tooltip.elsazo.art.cooldown", CoreActions.formatDuration(remaining))
                    .m_130940_(ChatFormatting.GRAY));
        }
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // The tooltip lines come in this order: the two fixed enchantment levels, a tier line
        // keyed by id such as "tooltip.elsazo.celestium_sword", the smite line, the art lines, and
        // the unbreakable line.
        tooltip.add(Enchantments.f_44980_.m_44700_(getSmiteLevel()));
        tooltip.add(EnchantmentRegistry.starPower.get().m_44700_(getCustomEnchantLevel()));
        tooltip.add(Component.m_237115_("tooltip.elsazo." + material.id() + "_sword").m_130940_(ChatFormatting.GOLD));
        tooltip.add(Component.m_237115_(material.isCelestium() ? "tooltip.elsazo.smite_void" : "tooltip.elsazo.smite")
                .m_130940_(ChatFormatting.AQUA));
        if (!material.isCelestium()) {
            tooltip.add(Component.m_237115_("tooltip.elsazo.supernova").m_130940_(ChatFormatting.YELLOW));
            // level may be null here, and it is passed straight to remainingCooldown.
            addCooldownTooltip(tooltip, CelestialArtAbilities.remainingCooldown(stack, level, "NovaAt", 2400));
        } else {
            // Art mode 1 selects singularity with the "SingularityAt" key and 9600. Any other mode
            // shows eclipse with "EclipseAt" and 6000.
            boolean singularity = CelestialArtAbilities.getArtMode(stack) == 1;
            tooltip.add((singularity ? Component.m_237115_("tooltip.elsazo.singularity") : Component.m_237115_("tooltip.elsazo.eclipse"))
                    .m_130940_(ChatFormatting.LIGHT_PURPLE));
            addCooldownTooltip(tooltip, singularity
                    ? CelestialArtAbilities.remainingCooldown(stack, level, "SingularityAt", 9600)
                    : CelestialArtAbilities.remainingCooldown(stack, level, "EclipseAt", 6000));
            tooltip.add(Component.m_237115_("tooltip.elsazo.art_menu").m_130940_(ChatFormatting.DARK_GRAY));
        }
        tooltip.add(Component.m_237115_("tooltip.elsazo.stellar.unbreakable").m_130940_(ChatFormatting.GRAY));
    }
}
