package dev.elsazo.stellar;

import dev.elsazo.core.TransientState;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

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
 * Per-player armor settings: which bonuses are enabled and the chosen flight speed, stored
 * under {@code PlayerPersisted.elsazo_armor} and cached until logout.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class ArmorSettings {

    /**
     * These are bit flags OR-ed together into Values.enabled. ALL is 1|2|4|8|16 = 31.
     */
    public static final int NIGHT_VISION = 1;
    public static final int AIR = 2;
    public static final int SHIELD = 4;
    public static final int FIRE = 8;
    public static final int FLIGHT = 16;
    public static final int ALL = NIGHT_VISION | AIR | SHIELD | FIRE | FLIGHT;

    /** Lowest flight speed a saved value is clamped to. */
    public static final float MIN_FLIGHT = 1f;

    private static final String KEY = "elsazo_armor";

    public record Values(int enabled, float flight) {
        public boolean on(int bonus) { return (enabled & bonus) != 0; }
    }

    /**
     * Entries are filled on first use and removed only on logout. Edits to the persistent tag made
     * elsewhere are not seen until the player logs out.
     */
    private static final Map<UUID, Values> CACHE = TransientState.track(new HashMap<>());

    private ArmorSettings() {}

    public static Values of(Player p) {
        return CACHE.computeIfAbsent(p.m_20148_(), id -> {
            CompoundTag root = p.getPersistentData().m_128469_("PlayerPersisted");
            // A flight of 0 means no speed was chosen. flight() maps any value of 0 or below to
            // the boots' top speed.
            if (!root.m_128441_(KEY)) return new Values(ALL, 0f);   // fresh: everything on, default speed
            CompoundTag t = root.m_128469_(KEY);
            return new Values(t.m_128451_("On"), t.m_128457_("Flight"));
        });
    }

    public static boolean on(Player p, int bonus) {
        return of(p).on(bonus);
    }

    /** Celestium boots allow speed 10, other stellar boots 5, no boots 0. */
    public static float maxFlight(Player p) {
        if (StellarArmorItem.isWearing(p, EquipmentSlot.FEET, StellarTier.CELESTIUM)) return 10f;
        if (StellarArmorItem.isWearing(p, EquipmentSlot.FEET, null)) return 5f;
        return 0f;   // no boots, no flight
    }

    /** Effective flight speed: the saved value clamped into [min, max]. */
    public static float flight(Player p) {
        float max = maxFlight(p);
        float f = of(p).flight();
        // Example: a saved 3 with stellar boots (max 5) gives 3, and a saved 8 gives 5. Without
        // boots the max is 0, but a saved value still yields MIN_FLIGHT, which is 1.
        if (f <= 0) return max;                            // nothing saved: top speed
        return Math.max(MIN_FLIGHT, Math.min(max, f));
    }

    public static void set(ServerPlayer p, int enabled, float flight) {
        // Read before the cache is overwritten, so the changes below can compare the old and new
        // flags.
        Values before = of(p);
        // enabled keeps only the five known bits. flight is clamped to [0, 10], e.g. 12 becomes 10
        // and -2 becomes 0, which again means "nothing saved".
        Values now = new Values(enabled & ALL, Math.max(0f, Math.min(10f, flight)));
        CACHE.put(p.m_20148_(), now);
        CompoundTag root = p.getPersistentData().m_128469_("PlayerPersisted");
        CompoundTag t = new CompoundTag();
        t.m_128405_("On", now.enabled());
        t.m_128350_("Flight", now.flight());
        root.m_128365_(KEY, t);
        // The root tag is written back so that a freshly created PlayerPersisted tag is kept.
        p.getPersistentData().m_128365_("PlayerPersisted", root);
        // Shield off: clear the absorption right away.
        if (before.on(SHIELD) && !now.on(SHIELD) && StellarArmorItem.isWearing(p, EquipmentSlot.CHEST, null)) {
            p.m_7911_(0.0F);
        }
        // Night vision off: take away the armor's copy on the spot, never a potion's.
        if (before.on(NIGHT_VISION) && !now.on(NIGHT_VISION)) dropArmorNightVision(p);
    }

    /**
     * Strip the armor's night vision, leaving potion-granted night vision alone: only an
     * ambient instance whose effect is not visible is removed.
     */
    public static void dropArmorNightVision(Player p) {
        MobEffectInstance nv = p.m_21124_(MobEffects.f_19611_);
        if (nv != null && nv.m_19571_() && !nv.m_19572_()) p.m_21195_(MobEffects.f_19611_);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Dropping the cache entry makes the next login reload the values from persistent data.
        CACHE.remove(event.getEntity().m_20148_());
    }
}
