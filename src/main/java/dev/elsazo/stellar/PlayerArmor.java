package dev.elsazo.stellar;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import dev.elsazo.core.TrackedCollections;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side cache of each player's armor ability toggle bitmask and flight-speed setting,
 * stored in the player's persisted NBT and loaded on first access.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class PlayerArmor {

    /**
     * Each ability owns one bit. A new flag must take the next unused power of two and be added to
     * ALL_FLAGS, or applyArmor will mask it away.
     */
    public static final int FLAG_NIGHT_VISION = 1;
    public static final int FLAG_AIR = 1 << 1;
    public static final int FLAG_SHIELD = 1 << 2;
    public static final int FLAG_FIRE = 1 << 3;
    public static final int FLAG_FLIGHT = 1 << 4;

    /**
     * All five bits, 0b11111 = 31. Incoming flags are ANDed with this, so any higher bit is
     * dropped before it is cached or stored.
     */
    public static final int ALL_FLAGS = FLAG_NIGHT_VISION | FLAG_AIR | FLAG_SHIELD | FLAG_FIRE | FLAG_FLIGHT;

    /** Lower bound for a configured flight speed. */
    public static final float DEFAULT_FLIGHT_SPEED = 1.0f;

    private static final String ARMOR_TAG_KEY = "elsazo_armor";

    /** Cached server-side view of one player's armor state. */
    public record ArmorState(int flags, float flight) {
        public boolean hasFlag(int flag) {
            return (flags & flag) != 0;
        }
    }

    /**
     * Keyed by player UUID. Entries live until logout, so a rejoin reads the NBT again.
     */
    private static final Map<UUID, ArmorState> playerStates = TrackedCollections.registerMap(new HashMap<>());

    private PlayerArmor() {
    }

    /** Returns the player's cached armor state, loading it from persisted NBT on first access. */
    public static ArmorState getArmorState(Player player) {
        // The NBT is read only when no entry is cached. Changes to the stored tag made outside
        // applyArmor are not seen until the entry is removed.
        return playerStates.computeIfAbsent(player.m_20148_(), uuid -> {
            CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
            // With no stored tag, flight is 0, which getFlightSpeed treats as unset and replaces
            // with the boots' maximum.
            if (!persisted.m_128441_(ARMOR_TAG_KEY)) {
                // Default: every ability enabled.
                return new ArmorState(ALL_FLAGS, 0.0f);
            }
            CompoundTag armorTag = persisted.m_128469_(ARMOR_TAG_KEY);
            return new ArmorState(armorTag.m_128451_("On"), armorTag.m_128457_("Flight"));
        });
    }

    /** Returns {@code true} when the given ability {@code flag} ({@code FLAG_*}) is enabled for the player. */
    public static boolean hasFlag(Player player, int flag) {
        return getArmorState(player).hasFlag(flag);
    }

    /** Maximum flight speed granted by worn stellar boots: 10 for Celestium, 5 for other boots, 0 without. */
    public static float getBootsBonus(Player player) {
        if (StellarArmorItem.isWearingPiece(player, EquipmentSlot.FEET, StellarTier.CELESTIUM)) return 10f;
        if (StellarArmorItem.isWearingPiece(player, EquipmentSlot.FEET, null)) return 5f;
        return 0f;
    }

    /**
     * Flight speed for the player: the boots' maximum when no speed is configured, otherwise the
     * configured speed limited to the boots' maximum and raised to at least 1.
     */
    public static float getFlightSpeed(Player player) {
        float constraint = getBootsBonus(player);
        float requested = getArmorState(player).flight();
        // Zero or negative means unset. The boots' value is returned unchanged, which is 0 without
        // stellar boots.
        if (requested <= 0f) {
            return constraint;
        }
        // With boots giving 5: a request of 7 gives 5, 3 gives 3, and 0.5 gives 1.
        return Math.max(DEFAULT_FLIGHT_SPEED, Math.min(constraint, requested));
    }

    /** Stores the new toggles and the clamped flight speed in the cache and in persisted NBT. */
    public static void applyArmor(ServerPlayer player, int flags, float flight) {
        // Read before the cache is overwritten, so the transitions below compare old toggles with
        // new ones.
        ArmorState oldState = getArmorState(player);
        // The stored speed is clamped to 0..10, so 12 becomes 10 and -3 becomes 0. getFlightSpeed
        // clamps again against the boots.
        ArmorState newState = new ArmorState(flags & ALL_FLAGS, Math.max(0f, Math.min(10f, flight)));
        playerStates.put(player.m_20148_(), newState);

        CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
        CompoundTag armorTag = new CompoundTag();
        armorTag.m_128405_("On", newState.flags());
        armorTag.m_128350_("Flight", newState.flight());
        persisted.m_128365_(ARMOR_TAG_KEY, armorTag);
        player.getPersistentData().m_128365_("PlayerPersisted", persisted);

        // Turning the chest ability off while wearing a stellar chest piece clears the absorption amount.
        if (oldState.hasFlag(FLAG_SHIELD) && !newState.hasFlag(FLAG_SHIELD)
                && StellarArmorItem.isWearingPiece(player, EquipmentSlot.CHEST, null)) {
            player.m_7911_(0.0F);
        }
        // Turning this ability off removes the hidden effect it kept on the player.
        if (oldState.hasFlag(FLAG_NIGHT_VISION) && !newState.hasFlag(FLAG_NIGHT_VISION)) {
            clearNightVision(player);
        }
    }

    /**
     * Removes the effect only when it is ambient and hidden, leaving other instances of the
     * same effect untouched.
     */
    public static void clearNightVision(Player player) {
        MobEffectInstance effect = player.m_21124_(MobEffects.f_19611_);
        if (effect != null && effect.m_19571_() && !effect.m_19572_()) {
            player.m_21195_(MobEffects.f_19611_);
        }
    }

    /**
     * Dropping the entry keeps the map from growing with every player who ever joined.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        playerStates.remove(event.getEntity().m_20148_());
    }
}
