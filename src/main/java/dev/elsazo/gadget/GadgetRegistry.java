/*
 * Registers the gadget items and the entity types of the two thrown projectiles in deferred
 * registers under the "elsazo" namespace; register(modBus) attaches both registers to the mod
 * event bus, and this has to happen before any RegistryObject here is read. ThrownGadget is the
 * one item class behind the smoke bomb and the EMP grenade. On use it builds the projectile
 * through the factory it was given at registration, launches it from the player's view, starts a
 * cooldown and spends one item. The entity types point back to the GadgetEntities constructors,
 * and those projectiles read their entity type and item from the fields here.
 */
package dev.elsazo.gadget;

import java.util.List;
import java.util.function.BiFunction;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Registers the gadget items and the projectile entity types of the thrown ones.
 */
public final class GadgetRegistry {

    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "elsazo");
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "elsazo");

    private GadgetRegistry() {
    }

    /**
     * The 1200 passed here is the ThrownGadget cooldown in ticks, 60 seconds at 20 ticks a second.
     * SmokeBomb::new fits the BiFunction through its (Level, LivingEntity) constructor, since a
     * ServerPlayer is a LivingEntity.
     */
    public static final RegistryObject<Item> SMOKE_BOMB = ITEMS.register("smoke_bomb",
            () -> new ThrownGadget(new Item.Properties().m_41487_(4), 1200, GadgetEntities.SmokeBomb::new,
                    "tooltip.elsazo.smoke_bomb"));
    /**
     * The cooldown is 100 ticks, or 5 seconds. EmpGrenade::new binds to the (Level, ServerPlayer)
     * constructor, which also records the thrower for the blast's friend check.
     */
    public static final RegistryObject<Item> EMP_GRENADE = ITEMS.register("emp_grenade",
            () -> new ThrownGadget(new Item.Properties().m_41487_(16), 100, GadgetEntities.EmpGrenade::new,
                    "tooltip.elsazo.emp_grenade"));
    public static final RegistryObject<Item> RECALL_CRYSTAL = ITEMS.register("recall_crystal",
            () -> new RecallCrystalItem(new Item.Properties()));
    public static final RegistryObject<Item> SOUL_SEEKER = ITEMS.register("soul_seeker",
            () -> new SoulSeekerItem(new Item.Properties()));
    public static final RegistryObject<Item> WARD_SCANNER = ITEMS.register("ward_scanner",
            () -> new WardScannerItem(new Item.Properties()));

    /**
     * The entity type's factory is the (EntityType, Level) constructor. The two types are built
     * the same way apart from that factory and their id.
     */
    public static final RegistryObject<EntityType<GadgetEntities.SmokeBomb>> SMOKE_BOMB_ENTITY =
            ENTITIES.register("smoke_bomb", () -> EntityType.Builder
                    .<GadgetEntities.SmokeBomb>m_20704_(GadgetEntities.SmokeBomb::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F)
                    .m_20702_(4)
                    .m_20717_(10)
                    .m_20712_("smoke_bomb"));
    public static final RegistryObject<EntityType<GadgetEntities.EmpGrenade>> EMP_GRENADE_ENTITY =
            ENTITIES.register("emp_grenade", () -> EntityType.Builder
                    .<GadgetEntities.EmpGrenade>m_20704_(GadgetEntities.EmpGrenade::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F)
                    .m_20702_(4)
                    .m_20717_(10)
                    .m_20712_("emp_grenade"));

    /**
     * Call this once with the mod bus during setup; without it the RegistryObject.get() calls in
     * the item and projectile code have nothing to resolve.
     */
    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        ENTITIES.register(modBus);
    }

    /** Thrown mod-gadgets: launch the projectile, spend one, start a cooldown. */
    public static class ThrownGadget extends Item {
        private final int cooldown;
        /**
         * The factory gets the level and the server-side thrower, so it is only ever applied on
         * the server.
         */
        private final BiFunction<Level, ServerPlayer,
                ThrowableItemProjectile> make;
        private final String tooltip;

        ThrownGadget(Item.Properties props, int cooldown,
                     BiFunction<Level, ServerPlayer,
                             ThrowableItemProjectile> make, String tooltip) {
            super(props);
            this.cooldown = cooldown;
            this.make = make;
            this.tooltip = tooltip;
        }

        @Override
        public @NotNull InteractionResultHolder<ItemStack> m_7203_(@NotNull Level level,
                                                                   @NotNull Player player,
                                                                   @NotNull InteractionHand hand) {
            ItemStack stack = player.m_21120_(hand);
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_12473_, SoundSource.PLAYERS, 0.5f, 0.6f);
            // Only the server creates and spawns the projectile. Both sides still play the sound,
            // set the cooldown and shrink the stack, so the client's view stays in step.
            if (player instanceof ServerPlayer sp) {
                ThrowableItemProjectile projectile = make.apply(level, sp);
                // The projectile gets a one-item copy of the held stack, taken before the stack is
                // shrunk below, so it still has an item to show when the last one is thrown.
                projectile.m_37446_(stack.m_255036_(1));
                // It is launched along the player's pitch and yaw at speed 1.3 with spread 1.0.
                projectile.m_37251_(player, player.m_146909_(), player.m_146908_(), 0.0F, 1.3F, 1.0F);
                level.m_7967_(projectile);
            }
            // The cooldown is keyed on this item, so every stack of the same gadget is blocked
            // while it runs.
            player.m_36335_().m_41524_(this, cooldown);
            if (!player.m_150110_().f_35937_) {
                stack.m_41774_(1);
            }
            return InteractionResultHolder.m_19092_(stack, level.m_5776_());
        }

        @Override
        public void m_7373_(@NotNull ItemStack stack, @Nullable Level level,
                            @NotNull List<Component> lines, @NotNull TooltipFlag flag) {
            // The tooltip string is a translation key, and its text is shown in gray.
            lines.add(Component.m_237115_(tooltip).m_130940_(ChatFormatting.GRAY));
        }
    }
}
