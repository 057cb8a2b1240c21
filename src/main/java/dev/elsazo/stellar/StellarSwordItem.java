/*
 * Defines an unbreakable sword whose damage, sweep size and built-in enchantment levels all follow
 * one switch, tier.isCelestium(). The attribute modifiers are built once in the constructor and
 * served only for the main hand. Enchantment queries get fixed levels instead of whatever the
 * stack stores. A server-side player hit also damages living entities near the target, after ally
 * and ward checks, before the normal hit runs. Right-click hands off to SwordArts.smite, and the
 * tooltip reads each art's cooldown through SwordArts.left.
 */
package dev.elsazo.stellar;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import dev.elsazo.core.CoreService;
import dev.elsazo.core.WardService;
import dev.elsazo.data.CoreRecord;
import dev.elsazo.data.EmcRegistry;
import dev.elsazo.data.Identity;
import dev.elsazo.registry.ModEnchantments;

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

import org.jetbrains.annotations.Nullable;

/**
 * Stellar sword: fixed high damage, built-in Knockback and Star Power, unbreakable.
 * Hits sweep the entities around the target; right-click triggers a sword art.
 */
public class StellarSwordItem extends SwordItem {
    private final StellarTier tier;
    /**
     * Built once per item instance, so the values match the tier for the item's whole lifetime.
     */
    private final Multimap<Attribute, AttributeModifier> modifiers;

    public StellarSwordItem(StellarTier tier, Item.Properties props) {
        super(tier, 3, -2.4F,
                props.m_41487_(1).m_41486_());   // stack size 1, fire resistant
        this.tier = tier;
        var b = ImmutableMultimap.<Attribute, AttributeModifier>builder();
        // Adds baseDamage() - 1.0F, so 299 for stellarite or 499 for celestium. Both modifiers
        // reuse the ids f_41374_ and f_41375_ inherited from the item classes.
        b.put(Attributes.f_22281_, new AttributeModifier(f_41374_, "Weapon modifier",
                baseDamage() - 1.0F, AttributeModifier.Operation.ADDITION));
        b.put(Attributes.f_22283_, new AttributeModifier(f_41375_, "Weapon modifier", -2.4,
                AttributeModifier.Operation.ADDITION));
        this.modifiers = b.build();
    }

    public StellarTier tier() {
        return tier;
    }

    public float baseDamage() {
        // 500 for celestium and 300 otherwise. The same value feeds the attribute modifier and
        // every sweep hit.
        return tier.isCelestium() ? 500.0F : 300.0F;
    }

    /** Knockback III on the blade… IV once it's forged in celestium. */
    public int knockbackLevel() {
        return tier.isCelestium() ? 4 : 3;
    }

    /** Star Power: III on the stellarite blade, V on celestium. */
    public int starPowerLevel() {
        return tier.isCelestium() ? 5 : 3;
    }

    @Override
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        // Other slots fall back to SwordItem, so the stellar values apply only while the sword is
        // held in the main hand.
        return slot == EquipmentSlot.MAINHAND ? modifiers : super.m_7167_(slot);
    }

    @Override
    public int getEnchantmentLevel(ItemStack stack, Enchantment enchantment) {
        // These two enchantments report the tier's fixed level whatever the stack stores. Any
        // other enchantment is read from the stack through super.
        if (enchantment == Enchantments.f_44980_) return knockbackLevel();
        if (enchantment == ModEnchantments.STAR_POWER.get()) return starPowerLevel();
        return super.getEnchantmentLevel(stack, enchantment);
    }

    @Override
    public Map<Enchantment, Integer> getAllEnchantments(ItemStack stack) {
        // Copied into a HashMap so the two fixed entries can be added. put replaces any level
        // stored on the stack for the same enchantment, so the tier levels always win.
        Map<Enchantment, Integer> all = new HashMap<>(super.getAllEnchantments(stack));
        all.put(Enchantments.f_44980_, knockbackLevel());
        all.put(ModEnchantments.STAR_POWER.get(), starPowerLevel());
        return all;
    }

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
        return true;                          // always shows the enchantment glint
    }

    @Override
    public boolean m_8120_(ItemStack stack) {
        return false;                         // not enchantable at a table
    }

    @Override
    public boolean m_41386_(DamageSource source) {
        return false;                         // the dropped item ignores all damage
    }

    @Override
    public boolean isRepairable(ItemStack stack) {
        return false;
    }

    /** Horizontal sweep radius around the struck target. */
    public double sweepReach() {
        // Paired with a vertical growth in the hit handler: 2.0 wide and 0.5 high for stellarite,
        // 3.0 and 1.0 for celestium.
        return tier.isCelestium() ? 3.0 : 2.0;
    }

    @Override
    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        // Only a server-side player attacker sweeps. Any other attacker goes straight to the
        // normal hit at the end.
        if (attacker instanceof ServerPlayer sp) {
            // Sweep: strike every other attackable living entity around the target,
            // sparing the attacker's allies and anything the wards protect.
            double r = sweepReach();
            double h = tier.isCelestium() ? 1.0 : 0.5;
            // The target's box grows by r on x and z and by h on y at each side. For stellarite, a
            // box 0.6 wide and 1.8 tall becomes 4.6 wide and 2.8 tall.
            AABB box = target.m_20191_().m_82377_(r, h, r);
            // core may be null. In that case no player counts as an ally and only the remaining
            // checks filter the sweep.
            CoreRecord core = EmcRegistry.get(sp.f_8924_).getCore(Identity.uuid(sp));
            for (LivingEntity e : sp.m_284548_().m_45976_(LivingEntity.class, box)) {
                // The target is skipped because the normal hit in super handles it, and the
                // attacker is never swept.
                if (e == target || e == sp || !e.m_6084_()
                        || !e.m_5789_()
                        || e.m_5833_()) continue;
                if (e instanceof ServerPlayer other && core != null
                        && core.ally(Identity.uuid(other)) != null) continue;
                if (!WardService.mayAttack(sp, e)) continue;
                e.f_19802_ = 0;
                // Every entity that passes the filters takes the full baseDamage, not a reduced
                // sweep amount, so a celestium sweep deals 500 to each.
                e.m_6469_(sp.m_269291_().m_269075_(sp), baseDamage());
            }
            // sweep particles and sound
            sp.m_36346_();
            sp.m_9236_().m_6263_(null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(),
                    SoundEvents.f_12317_, SoundSource.PLAYERS, 1.0F,
                    tier.isCelestium() ? 0.7F : 0.9F);
        }
        // Runs after the sweep for every attacker, and its result is returned unchanged.
        return super.m_7579_(stack, target, attacker);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player,
                                                      InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The art runs only on the server, and the client just returns the stack.
        if (player instanceof ServerPlayer sp) {
            SwordArts.smite(sp, stack, tier.isCelestium());
        }
        // The same stack is returned on both sides, and level.f_46443_ picks the result variant.
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    private static void cooldownLine(List<Component> tip, long left) {
        // A value of zero or less means the art is ready, so no cooldown line is added.
        if (left > 0) tip.add(Component.m_237110_("tooltip.elsazo.art.cooldown",
                CoreService.formatTicks(left)).m_130940_(ChatFormatting.GRAY));
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tip,
                        TooltipFlag flag) {
        tip.add(Enchantments.f_44980_.m_44700_(knockbackLevel()));
        tip.add(ModEnchantments.STAR_POWER.get().m_44700_(starPowerLevel()));
        // The key is built from tier.id(), so each tier needs its own translation entry.
        tip.add(Component.m_237115_("tooltip.elsazo." + tier.id() + "_sword")
                .m_130940_(ChatFormatting.GOLD));
        tip.add(Component.m_237115_(tier.isCelestium()
                ? "tooltip.elsazo.smite_void" : "tooltip.elsazo.smite")
                .m_130940_(ChatFormatting.AQUA));
        if (!tier.isCelestium()) {
            tip.add(Component.m_237115_("tooltip.elsazo.supernova")
                    .m_130940_(ChatFormatting.YELLOW));
            cooldownLine(tip, SwordArts.left(stack, level, "NovaAt", 2400));
        } else {
            // the selected art decides the line and its cooldown
            boolean sing = SwordArts.artOf(stack) == 1;
            tip.add(Component.m_237115_(sing ? "tooltip.elsazo.singularity"
                    : "tooltip.elsazo.eclipse").m_130940_(ChatFormatting.LIGHT_PURPLE));
            // Each art has its own key and length: 9600 ticks for singularity and 6000 for
            // eclipse, against 2400 for the stellarite supernova.
            cooldownLine(tip, sing
                    ? SwordArts.left(stack, level, "SingularityAt", 9600)
                    : SwordArts.left(stack, level, "EclipseAt", 6000));
            tip.add(Component.m_237115_("tooltip.elsazo.art_menu")
                    .m_130940_(ChatFormatting.DARK_GRAY));
        }
        tip.add(Component.m_237115_("tooltip.elsazo.stellar.unbreakable")
                .m_130940_(ChatFormatting.GRAY));
    }
}
