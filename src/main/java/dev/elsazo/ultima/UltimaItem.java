/*
 * Defines the Ultima weapon item, whose NBT mode (SWORD, SCYTHE or BOW) decides its attributes,
 * held effects, use pose and what holding use does. Main-hand use starts a long use, and on each
 * use tick m_5929_ routes by mode. The scythe starts and feeds UltimaScythe's charge, the sword
 * counts toward RiftManager.grantTitan at 100 ticks, and the bow plays a cue at full charge.
 * Releasing the bow in m_5551_ fires a beam or a projectile depending on how long it was held.
 * UltimaManager's verifyCopy and isGenuineHeld checks gate the held effects and every ability.
 */
package dev.elsazo.ultima;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import dev.elsazo.boss.RealmTeleport;
import dev.elsazo.network.BeamEffectPacket;
import dev.elsazo.ultima.rift.RiftManager;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.ToolActions;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UltimaItem extends Item {

    /**
     * NBT key holding a UUID read by getSerial.
     */
    public static final String SERIAL_KEY = "UltimaSerial";
    /**
     * NBT key holding the mode as an int index into Mode.values().
     */
    public static final String MODE_KEY = "UltimaMode";
    /**
     * Full charge: 100 ticks, 5 seconds at 20 ticks per second; it decides beam versus projectile
     * on release.
     */
    public static final int CHARGE_TICKS = 100;

    public enum Mode {SWORD, SCYTHE, BOW}

    /**
     * Fixed ids, one per attribute, so that clearModifiers can remove exactly these modifiers from
     * a player.
     */
    private static final java.util.UUID ATTACK_DAMAGE_ID =
            java.util.UUID.fromString("7c7f1a36-4b2b-4c9e-9c1e-3a4e1b2c0d11");
    private static final java.util.UUID ATTACK_SPEED_ID =
            java.util.UUID.fromString("7c7f1a36-4b2b-4c9e-9c1e-3a4e1b2c0d12");
    private static final java.util.UUID REACH_ID =
            java.util.UUID.fromString("7c7f1a36-4b2b-4c9e-9c1e-3a4e1b2c0d13");

    public UltimaItem(Properties properties) {
        super(properties.m_41487_(1).m_41486_().m_41497_(Rarity.EPIC));
    }

    /**
     * A stack with no tag reads index 0, which is SWORD. Out-of-range values are clamped to 0..2,
     * so 5 gives BOW and -1 gives SWORD.
     */
    public static Mode getMode(ItemStack stack) {
        int index = stack.m_41783_() == null ? 0 : stack.m_41783_().m_128451_(MODE_KEY);
        return Mode.values()[Math.max(0, Math.min(2, index))];
    }

    @Nullable
    public static java.util.UUID getSerial(ItemStack stack) {
        // Null when the stack has no tag or the tag has no serial.
        return stack.m_41783_() != null && stack.m_41783_().m_128403_(SERIAL_KEY)
                ? stack.m_41783_().m_128342_(SERIAL_KEY) : null;
    }

    @Override
    public @NotNull Multimap<Attribute, AttributeModifier> getAttributeModifiers(@NotNull EquipmentSlot slot, @NotNull ItemStack stack) {
        // Only the main hand gets modifiers; BOW gets none at all.
        if (slot != EquipmentSlot.MAINHAND) return ImmutableMultimap.of();
        ImmutableMultimap.Builder<Attribute, AttributeModifier> builder = ImmutableMultimap.builder();
        Mode mode = getMode(stack);

        if (mode == Mode.BOW) return builder.build();

        builder.put(Attributes.f_22281_, new AttributeModifier(ATTACK_DAMAGE_ID, "Ultima", 1.0, AttributeModifier.Operation.ADDITION));
        // SWORD gets -3.0 attack speed and SCYTHE gets -2.8; both also get +1 damage.
        builder.put(Attributes.f_22283_, new AttributeModifier(ATTACK_SPEED_ID, "Ultima", mode == Mode.SWORD ? -3.0 : -2.8, AttributeModifier.Operation.ADDITION));
        // The tag check comes before reading the tag, so a tagless scythe counts as not reaper.
        boolean reaper = mode == Mode.SCYTHE && stack.m_41782_() && stack.m_41783_().m_128471_("UltimaReaper");
        // Reach is 9.0 for SWORD and for a scythe tagged UltimaReaper, and 2.4 for a plain scythe.
        builder.put(ForgeMod.ENTITY_REACH.get(), new AttributeModifier(REACH_ID, "Ultima", mode != Mode.SWORD && !reaper ? 2.4 : 9.0, AttributeModifier.Operation.ADDITION));
        return builder.build();
    }

    /** Removes the Ultima attribute modifiers unless an Ultima in a melee mode is held in the main hand. */
    public static void clearModifiers(Player player) {
        // Returns early while a melee Ultima is held, because its modifiers are in use. Otherwise
        // it tries all three ids on each of the three attributes.
        ItemStack weapon = player.m_21205_();

        if (weapon.m_41720_() instanceof UltimaItem && getMode(weapon) != Mode.BOW) return;

        for (Attribute attribute : new Attribute[]{
                Attributes.f_22281_, Attributes.f_22283_, ForgeMod.ENTITY_REACH.get()}) {
            AttributeInstance instance = player.m_21051_(attribute);

            if (instance != null) {
                instance.m_22120_(ATTACK_DAMAGE_ID);
                instance.m_22120_(ATTACK_SPEED_ID);
                instance.m_22120_(REACH_ID);
            }
        }
    }

    @Override
    public boolean canPerformAction(@NotNull ItemStack stack, @NotNull net.minecraftforge.common.ToolAction toolAction) {
        // Sweeping is refused; every other tool action defers to the base item.
        return toolAction != ToolActions.SWORD_SWEEP && super.canPerformAction(stack, toolAction);
    }

    @Override
    public boolean onDroppedByPlayer(@NotNull ItemStack stack, @NotNull Player player) {
        // Returning false keeps the player from dropping the item.
        return false;
    }

    @Override
    public boolean m_142095_() {
        return false;
    }

    @Override
    public void m_6883_(@NotNull ItemStack stack, @NotNull Level level, @NotNull Entity entity, int slot, boolean selected) {
        // Runs only on the server and only for a copy that passes verifyCopy; held compares by
        // identity with the main-hand stack.
        if (level.f_46443_ || !(entity instanceof ServerPlayer player)) return;
        if (!UltimaManager.verifyCopy(player, stack)) return;
        boolean held = player.m_21205_() == stack;

        if (held && getMode(stack) == Mode.SCYTHE) {
            // The 40-tick effect is reapplied every inventory tick while held, so it lapses
            // shortly after the weapon is stowed or switched to another mode.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 40, 2, false, false, true));
        } else if (held && getMode(stack) == Mode.BOW) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 40, 1, false, false, true));
        }
    }

    @Override
    public @NotNull InteractionResultHolder<ItemStack> m_7203_(@NotNull Level level, @NotNull Player player, @NotNull InteractionHand hand) {
        // Off-hand use passes, so only main-hand use starts the use that m_5929_ counts.
        ItemStack stack = player.m_21120_(hand);

        // Only the main hand starts a charge.
        if (hand == InteractionHand.MAIN_HAND) {
            player.m_6672_(hand);
            return InteractionResultHolder.m_19096_(stack);
        }

        return InteractionResultHolder.m_19098_(stack);
    }

    @Override
    public int m_8105_(@NotNull ItemStack stack) {
        // A long use duration, so charge can be counted as this value minus timeLeft.
        return 72_000;
    }

    @Override
    public @NotNull UseAnim m_6164_(@NotNull ItemStack stack) {
        // The bow draw pose shows only in BOW mode.
        return getMode(stack) == Mode.BOW ? UseAnim.BOW : UseAnim.NONE;
    }

    @Override
    public void m_5929_(@NotNull Level level, @NotNull LivingEntity entity, @NotNull ItemStack stack, int timeLeft) {
        // Ticks elapsed since use began; timeLeft 71980 gives charge 20.
        int charge = m_8105_(stack) - timeLeft;

        if (getMode(stack) == Mode.SCYTHE) {
            if (level.f_46443_ || !(entity instanceof ServerPlayer player)) return;

            // On the first tick the use stops unless the held copy is genuine and UltimaScythe
            // accepts the charge; later ticks pass the count on.
            if (charge == 0) {
                if (!UltimaManager.isGenuineHeld(player, stack) || !UltimaScythe.startCharge(player)) {
                    player.m_5810_();
                }
            } else {
                UltimaScythe.tickCharge(player, charge);
            }
        } else if (getMode(stack) == Mode.SWORD) {
            if (level.f_46443_ || !(entity instanceof ServerPlayer player)) return;

            // Checked on ticks 0 and 1: the use stops if the copy is not genuine or the player
            // cannot enter a rift.
            if (charge <= 1 && (!UltimaManager.isGenuineHeld(player, stack) || !RiftManager.canEnterRift(player))) {
                player.m_5810_();
                return;
            }

            // Cues play at 20, 40, 60 and 80 with rising volume and pitch; at 40 that is 0.9 and
            // 0.66.
            if (charge > 0 && charge % 20 == 0 && charge < 100) {
                level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                        SoundEvents.f_215762_, SoundSource.PLAYERS, 0.7F + charge / 200.0F, 0.5F + charge / 250.0F);
            } else if (charge == 100) {
                // At exactly 100 the title is granted and the use ends, so it fires once per hold.
                RiftManager.grantTitan(player);
                player.m_5810_();
            }
        } else {
            // BOW plays its cue only on the tick charge equals CHARGE_TICKS, so once per draw,
            // using the entity's position as both ends of the beam effect.
            if (!level.f_46443_ && charge == CHARGE_TICKS && level instanceof ServerLevel) {
                level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                        SoundEvents.f_11739_, SoundSource.PLAYERS, 1.0F, 0.5F);
                level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                        SoundEvents.f_215762_, SoundSource.PLAYERS, 1.5F, 0.6F);
                Vec3 eye = entity.m_20182_();
                BeamEffectPacket.broadcast((ServerLevel) level, eye, eye, 96.0, new BeamEffectPacket(3, eye.f_82479_, eye.f_82480_, eye.f_82481_, 0.0, 0.0, 0.0, entity.m_19879_(), 12));
            }
        }
    }

    @Override
    public void m_5551_(@NotNull ItemStack stack, @NotNull Level level, @NotNull LivingEntity living, int duration) {
        if (level.f_46443_ || !(living instanceof ServerPlayer player)) return;
        // Release acts only for a genuine BOW held outside the realm; other modes do nothing here.
        if (getMode(stack) != Mode.BOW || !UltimaManager.isGenuineHeld(player, stack) || RealmTeleport.isInRealm((Entity) player)) return;
        int charge = m_8105_(stack) - duration;
        // Holding 100 ticks or more fires the beam; duration 71950 gives charge 50, which launches
        // a projectile.
        if (charge >= CHARGE_TICKS) UltimaAbility.beamAttack(player);
        else UltimaAbility.launchProjectile(player);
    }

    @Override
    public boolean m_5812_(@NotNull ItemStack stack) {
        return false;
    }

    @Override
    public @NotNull Component m_7626_(@NotNull ItemStack stack) {
        // The name key takes the lowercased mode, for example gui.elsazo.ultima.mode.scythe.
        return Component.m_237110_("item.elsazo.ultima.named",
                Component.m_237115_("gui.elsazo.ultima.mode." + getMode(stack).name().toLowerCase(Locale.ROOT)))
                .m_130944_(new ChatFormatting[]{ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD});
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level, @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        // The first line's key takes the lowercased mode, and the two fixed lines follow.
        tooltip.add(Component.m_237115_("tooltip.elsazo.ultima." + getMode(stack).name().toLowerCase(Locale.ROOT))
                .m_130940_(ChatFormatting.LIGHT_PURPLE));
        tooltip.add(Component.m_237115_("tooltip.elsazo.ultima.g").m_130940_(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.m_237115_("tooltip.elsazo.ultima.bound").m_130940_(ChatFormatting.DARK_GRAY));
    }
}
