/*
 * Builds the mod's gadget items and projectile entity types in two deferred registers under the
 * elsazo namespace, and defines GadgetItem, which throws a server-side projectile made by a
 * per-item factory. The items and entity types refer to each other only through RegistryObject
 * suppliers, so neither is resolved until the registries fire. register must be handed the mod
 * event bus, or none of these entries ever exist.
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
 * Registers the gadget items and their projectile entity types under the elsazo namespace.
 */
public final class Gadgets {

	/**
	 * Entries below are only queued here; they are created once register attaches this to the mod
	 * bus.
	 */
	public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "elsazo");
	public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "elsazo");

	/**
	 * A thrown trick item: right-click to hurl the projectile forward, the stack shrinks by one (unless in
	 * creative), and the item goes on cooldown. The generic base for the smoke bomb and the EMP grenade —
	 * each supplies a projectile factory, a cooldown and its tooltip.
	 */
	public static class GadgetItem extends Item {

		/**
		 * Cooldown is put on the item itself, so every stack of the same gadget shares it; 1200
		 * ticks is 60 seconds at 20 ticks per second.
		 */
		private final int cooldownTicks;
		/**
		 * Takes a ServerPlayer, so it is only called on the server; SmokeBombEntity::new fits
		 * because ServerPlayer is a LivingEntity.
		 */
		private final BiFunction<Level, ServerPlayer, ThrowableItemProjectile> projectileFactory;
		private final String tooltipKey;

		GadgetItem(final Properties props, final int cooldownTicks,
				   final BiFunction<Level, ServerPlayer, ThrowableItemProjectile> projectileFactory,
				   final String tooltipKey){
			super(props);
			this.cooldownTicks = cooldownTicks;
			this.projectileFactory = projectileFactory;
			this.tooltipKey = tooltipKey;
		}

		@Override
		@NotNull
		public InteractionResultHolder<ItemStack> m_7203_(@NotNull final Level level, @NotNull final Player player, @NotNull final InteractionHand usedHand){
			// The held stack is read before it is shrunk below, so the projectile's item copy is
			// taken while the stack still holds it.
			final var stack = player.m_21120_(usedHand);
			level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_12473_, SoundSource.PLAYERS, 0.5F, 0.6F);
			// The projectile is spawned only on the server; the client still runs the cooldown and
			// shrink below so its view matches.
			if(player instanceof ServerPlayer sp){
				final var entity = projectileFactory.apply(level, sp);
				// A one-item copy of the held stack becomes the projectile's item.
				entity.m_37446_(stack.m_255036_(1));
				// Aims along the player's pitch and yaw with no extra roll, speed 1.3 and
				// inaccuracy 1.0.
				entity.m_37251_(player, player.m_146909_(), player.m_146908_(), 0.0F, 1.3F, 1.0F);
				level.m_7967_(entity);
			}
			// Runs on both sides and is not tied to the spawn, so the cooldown starts even on the
			// client.
			player.m_36335_().m_41524_(this, cooldownTicks);
			// Creative players keep their stack; everyone else loses one per throw.
			if(!player.m_150110_().f_35937_) stack.m_41774_(1);
			// Result depends on isClientSide: success on the client, consume on the server.
			return InteractionResultHolder.m_19092_(stack, level.m_5776_());
		}

		@Override
		public void m_7373_(@NotNull final ItemStack stack, @Nullable final Level level, @NotNull final List<Component> tooltip, @NotNull final TooltipFlag flag){
			// tooltipKey is a translation key, shown as one gray line.
			tooltip.add(Component.m_237115_(tooltipKey).m_130940_(ChatFormatting.GRAY));
		}
	}

	/** Thrown smoke bomb; its hit point goes to {@link RecallZones}. */
	public static final RegistryObject<Item> SMOKE_BOMB_ITEM = ITEMS.register("smoke_bomb",
			() -> new GadgetItem(new Item.Properties().m_41487_(4), 1200, GadgetProjectiles.SmokeBombEntity::new, "tooltip.elsazo.smoke_bomb")); // 60s cooldown

	/** Thrown EMP grenade that drops nearby Scout Drones when it detonates. */
	public static final RegistryObject<Item> EMP_GRENADE_ITEM = ITEMS.register("emp_grenade",
			() -> new GadgetItem(new Item.Properties().m_41487_(16), 100, GadgetProjectiles.EmpGrenadeEntity::new, "tooltip.elsazo.emp_grenade")); // 5s cooldown

	public static final RegistryObject<Item> RECALL_CRYSTAL_ITEM = ITEMS.register("recall_crystal",
			() -> new RecallCrystal(new Item.Properties()));

	public static final RegistryObject<Item> SOUL_SEEKER_ITEM = ITEMS.register("soul_seeker",
			() -> new SoulSeeker(new Item.Properties()));

	public static final RegistryObject<Item> WARD_SCANNER_ITEM = ITEMS.register("ward_scanner",
			() -> new WardScanner(new Item.Properties()));

	/**
	 * Both projectile types share this setup: a 0.25-block box, tracking range 4 and updates every
	 * 10 ticks.
	 */
	public static final RegistryObject<EntityType<GadgetProjectiles.SmokeBombEntity>> SMOKE_BOMB_ENTITY = ENTITY_TYPES.register("smoke_bomb",
			() -> EntityType.Builder.<GadgetProjectiles.SmokeBombEntity>m_20704_(GadgetProjectiles.SmokeBombEntity::new, MobCategory.MISC)
					.m_20699_(0.25F, 0.25F).m_20702_(4).m_20717_(10)
					.m_20712_("smoke_bomb"));

	public static final RegistryObject<EntityType<GadgetProjectiles.EmpGrenadeEntity>> EMP_GRENADE_ENTITY = ENTITY_TYPES.register("emp_grenade",
			() -> EntityType.Builder.<GadgetProjectiles.EmpGrenadeEntity>m_20704_(GadgetProjectiles.EmpGrenadeEntity::new, MobCategory.MISC)
					.m_20699_(0.25F, 0.25F).m_20702_(4).m_20717_(10)
					.m_20712_("emp_grenade"));

	private Gadgets(){}

	/**
	 * Must run during mod construction, before the registry events fire.
	 */
	public static void register(final IEventBus modBus){
		ITEMS.register(modBus);
		ENTITY_TYPES.register(modBus);
	}
}
