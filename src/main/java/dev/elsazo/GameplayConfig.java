/*
 * Listens on the mod event bus for config load and reload events. When the event belongs to
 * EMCConfig's spec, it copies each value into public static fields of the gameplay services. Units
 * are converted on the way: doubles to float damage, minutes and seconds to game ticks, days to
 * milliseconds, and the restart day and time strings to java.time values. Because only static
 * fields are written, code reading those fields sees new values after the next load or reload.
 */
package dev.elsazo;

import dev.elsazo.admin.AutoRestart;
import dev.elsazo.backpack.BackpackService;
import dev.elsazo.core.RaidLog;
import dev.elsazo.event.BloodMoon;
import dev.elsazo.gadget.RecallCrystalItem;
import dev.elsazo.mining.MiningWorld;
import dev.elsazo.stellar.PickaxeJobs;
import dev.elsazo.stellar.StellariteOreFeature;
import dev.elsazo.ultima.ScytheService;
import dev.elsazo.ultima.UltimaArrow;
import dev.elsazo.ultima.UltimaCombat;
import dev.elsazo.ultima.UltimaService;
import dev.elsazo.ultima.UltimaState;
import dev.elsazo.ultima.rift.RiftService;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.util.Locale;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;

/** Pushes the edited {@link EMCConfig} values into their services' fields whenever the server config
 *  loads or is reloaded. */
@Mod.EventBusSubscriber(modid = "elsazo", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class GameplayConfig {
    /**
     * 24 × 60 × 60 × 1000 milliseconds; for example 7 days × DAY_MS = 604,800,000 ms.
     */
    private static final long DAY_MS = 86_400_000L;

    private GameplayConfig() {}

    @SubscribeEvent
    public static void onLoad(ModConfigEvent.Loading event) {
        apply(event.getConfig());
    }

    @SubscribeEvent
    public static void onReload(ModConfigEvent.Reloading event) {
        apply(event.getConfig());
    }

    private static void apply(ModConfig config) {
        // The event carries whichever of the mod's configs loaded; any spec other than
        // EMCConfig.SPEC is ignored, so its values are never read here.
        if (config.getSpec() != EMCConfig.SPEC) return;

        UltimaService.WIELD_RADIUS = EMCConfig.ULTIMA_WIELD_RADIUS.get();
        UltimaState.MAX_SOULS = EMCConfig.ULTIMA_MAX_SOULS.get();
        // Damage values are narrowed to float for the combat fields.
        UltimaCombat.SCYTHE_DAMAGE = EMCConfig.ULTIMA_SCYTHE_DAMAGE.get().floatValue();
        UltimaCombat.ARROW_DAMAGE = EMCConfig.ULTIMA_ARROW_DAMAGE.get().floatValue();
        UltimaArrow.SPEED = EMCConfig.ULTIMA_ARROW_SPEED.get();
        UltimaCombat.LOCK_RANGE = EMCConfig.ULTIMA_LOCK_RANGE.get();
        UltimaCombat.BEAM_MAX = EMCConfig.ULTIMA_BEAM_RANGE.get();

        ScytheService.BURN_SOULS = EMCConfig.SCYTHE_BURN_SOULS.get();
        ScytheService.WRAITHS = EMCConfig.SCYTHE_WRAITHS.get();
        ScytheService.WRAITH_LIFE = EMCConfig.SCYTHE_WRAITH_LIFE.get();
        ScytheService.REAPER_SOULS = EMCConfig.SCYTHE_REAPER_SOULS.get();
        ScytheService.REAPER_TICKS = EMCConfig.SCYTHE_REAPER_TICKS.get();
        ScytheService.SCARED_HALF = EMCConfig.SCYTHE_SCARED_RADIUS.get();
        ScytheService.COOLDOWN = EMCConfig.SCYTHE_COOLDOWN.get();
        ScytheService.SOUL_BACK = EMCConfig.SCYTHE_SOUL_RETURN.get();

        RiftService.COOLDOWN = EMCConfig.RIFT_COOLDOWN.get();

        BloodMoon.ENABLED = EMCConfig.BLOOD_MOON_ENABLED.get();
        BloodMoon.MIN_NIGHTS = EMCConfig.BLOOD_MOON_MIN_NIGHTS.get();
        // Keeps the range from inverting: min 5 with max 3 stores max 5.
        BloodMoon.MAX_NIGHTS = Math.max(BloodMoon.MIN_NIGHTS, EMCConfig.BLOOD_MOON_MAX_NIGHTS.get());
        BloodMoon.WARD_LEFT = EMCConfig.BLOOD_MOON_WARD_LEFT.get();

        // Days become milliseconds; 30 days gives 2,592,000,000 ms.
        RaidLog.KEEP_MS = EMCConfig.RAID_LOG_KEEP_DAYS.get() * DAY_MS;
        RaidLog.MAX_PER_BASE = EMCConfig.RAID_LOG_MAX_PER_BASE.get();

        // One minute is 1200 ticks at 20 ticks per second, so 5 minutes gives 6000 ticks; seconds
        // below are multiplied by 20, so 10 s gives 200.
        RecallCrystalItem.COOLDOWN = EMCConfig.RECALL_COOLDOWN_MINUTES.get() * 1200L;
        RecallCrystalItem.COMBAT = EMCConfig.RECALL_COMBAT_SECONDS.get() * 20;

        StellariteOreFeature.CHANCE = EMCConfig.STELLARITE_CHANCE.get();
        PickaxeJobs.PER_PLAYER = EMCConfig.PICKAXE_BLOCKS_PER_PLAYER.get();
        PickaxeJobs.GLOBAL = EMCConfig.PICKAXE_BLOCKS_TOTAL.get();

        AutoRestart.ENABLED = EMCConfig.RESTART_ENABLED.get();
        // Upper-casing with Locale.ROOT lets "monday" match MONDAY under any default locale. An
        // unknown day name makes valueOf throw, and a time that LocalTime.parse cannot read throws
        // as well. Either way the rest of apply is skipped and later fields keep their previous
        // values.
        AutoRestart.DAY = DayOfWeek.valueOf(EMCConfig.RESTART_DAY.get().toUpperCase(Locale.ROOT));
        AutoRestart.TIME = LocalTime.parse(EMCConfig.RESTART_TIME.get());
        AutoRestart.WIPE_MINING = EMCConfig.RESTART_WIPE_MINING.get();
        // Runs after all four restart fields are set, so the new schedule uses the new day and
        // time.
        AutoRestart.reschedule();

        MiningWorld.ENABLED = EMCConfig.MINING_ENABLED.get();
        // Mining session length and cooldown use the same 1200-ticks-per-minute conversion.
        MiningWorld.MAX_TICKS = EMCConfig.MINING_MINUTES.get() * 1200L;
        MiningWorld.COOLDOWN_TICKS = EMCConfig.MINING_COOLDOWN_MINUTES.get() * 1200L;
        MiningWorld.MIN_DISTANCE = EMCConfig.MINING_MIN_DISTANCE.get();

        BackpackService.ENABLED = EMCConfig.BACKPACK_ENABLED.get();
        BackpackService.LIFETIME_MS = EMCConfig.BACKPACK_LIFETIME_DAYS.get() * DAY_MS;
    }
}
