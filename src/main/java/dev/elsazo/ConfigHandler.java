package dev.elsazo;

import dev.elsazo.admin.AutoRestart;
import dev.elsazo.backpack.BackpackManager;
import dev.elsazo.core.RaidLog;
import dev.elsazo.event.BloodMoonEvent;
import dev.elsazo.gadget.RecallCrystal;
import dev.elsazo.mining.MiningWorld;
import dev.elsazo.stellar.StellarFeature;
import dev.elsazo.stellar.VeinMiner;
import dev.elsazo.ultima.SoulLedger;
import dev.elsazo.ultima.SoulProjectile;
import dev.elsazo.ultima.UltimaAbility;
import dev.elsazo.ultima.UltimaManager;
import dev.elsazo.ultima.UltimaScythe;
import dev.elsazo.ultima.rift.RiftManager;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.util.Locale;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;

/**
 * Copies {@link ModConfig2} values into the mod's static tuning fields on load/reload, so the
 * server config file drives gameplay.
 */
@Mod.EventBusSubscriber(modid = ElsaZo.MODID, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ConfigHandler {
    /**
     * This is 24 × 60 × 60 × 1000. As a long it keeps day products out of int range: 30 days is
     * 2,592,000,000 ms.
     */
    private static final long DAY_MILLIS = 86_400_000L;

    private ConfigHandler() {}

    @SubscribeEvent
    public static void onLoad(ModConfigEvent.Loading e) { apply(e.getConfig()); }

    @SubscribeEvent
    public static void onReload(ModConfigEvent.Reloading e) { apply(e.getConfig()); }

    private static void apply(ModConfig cfg) {
        // These events fire for every config of the mod, including the CLIENT one. This identity
        // check keeps only the common spec.
        if (cfg.getSpec() != ModConfig2.spec) return;

        // Ultima
        UltimaManager.NEARBY_RANGE           = ModConfig2.ultimaWieldRadius.get();
        SoulLedger.maxSouls                  = ModConfig2.maxSouls.get();
        UltimaAbility.damage                 = ModConfig2.scytheDamage.get().floatValue();
        UltimaAbility.altDamage              = ModConfig2.arrowDamage.get().floatValue();
        SoulProjectile.speed                 = ModConfig2.arrowSpeed.get();
        UltimaAbility.targetRange            = ModConfig2.lockRange.get();
        UltimaAbility.beamRange              = ModConfig2.beamRange.get();
        UltimaScythe.burnSoulCost            = ModConfig2.soulBurnSouls.get();
        UltimaScythe.wraithCount             = ModConfig2.soulBurnWraiths.get();
        UltimaScythe.wraithLifeTicks         = ModConfig2.wraithLifeTicks.get();
        UltimaScythe.reaperSoulCost          = ModConfig2.reaperSouls.get();
        UltimaScythe.reaperDurationTicks     = ModConfig2.reaperTicks.get();
        UltimaScythe.scareRange              = ModConfig2.scaredRadius.get();
        UltimaScythe.cooldownTicks           = ModConfig2.scytheCooldownTicks.get();
        UltimaScythe.soulReturnTicks         = ModConfig2.soulReturnTicks.get();
        RiftManager.RIFT_COOLDOWN             = ModConfig2.riftCooldownTicks.get();

        // Blood Moon
        BloodMoonEvent.enabled               = ModConfig2.bloodMoonEnabled.get();
        BloodMoonEvent.minNights             = ModConfig2.minNights.get();
        // Must run after minNights is set, since it reads that field. A max below min collapses to
        // min, so min 5 and max 3 gives 5 and 5.
        BloodMoonEvent.maxNights             = Math.max(BloodMoonEvent.minNights, ModConfig2.maxNights.get());
        BloodMoonEvent.wardHpLeft            = ModConfig2.wardHpLeft.get();

        // Raid log
        RaidLog.retentionMillis    = ModConfig2.keepDays.get() * DAY_MILLIS;
        RaidLog.maxEventsPerOwner  = ModConfig2.maxEntriesPerBase.get();

        // Recall, veinminer, Stellar Forcefield ore, auto restart
        RecallCrystal.COOLDOWN_TICKS    = ModConfig2.recallCooldownMinutes.get() * 1200L;
        // Seconds to ticks: 10 seconds is 200.
        RecallCrystal.COMBAT_LOCK_TICKS = ModConfig2.recallCombatSeconds.get() * 20;
        StellarFeature.spawnChance      = ModConfig2.stellariteChancePercent.get();
        VeinMiner.perPlayerCap          = ModConfig2.blocksPerPlayerPerTick.get();
        VeinMiner.totalBudget           = ModConfig2.blocksPerTickTotal.get();
        AutoRestart.enabled             = ModConfig2.autoRestartEnabled.get();
        // Takes only full English day names, in any case. Something like "Sun" throws, which ends
        // apply here and leaves every later field at its old value. LocalTime.parse below likewise
        // needs a form such as "04:00".
        AutoRestart.restartDay          = DayOfWeek.valueOf(
                ModConfig2.autoRestartDay.get().toUpperCase(Locale.ROOT));
        AutoRestart.restartTime         = LocalTime.parse(ModConfig2.autoRestartTime.get());
        AutoRestart.wipeMiningOnRestart = ModConfig2.wipeMiningWorld.get();
        // Called after restartDay and restartTime are set, so the next tick's recompute sees the
        // new values.
        AutoRestart.resetSchedule();    // re-read the schedule on the next tick

        // Mining World
        MiningWorld.ENABLED       = ModConfig2.miningWorldEnabled.get();
        // Minutes to ticks, as a long.
        MiningWorld.MAX_TICKS     = ModConfig2.miningWorldMinutes.get() * 1200L;
        MiningWorld.COOLDOWN_TICKS = ModConfig2.miningWorldCooldownMinutes.get() * 1200L;
        MiningWorld.MIN_DISTANCE  = ModConfig2.miningWorldMinDistance.get();

        BackpackManager.enabled = ModConfig2.backpackEnabled.get();
        // Days to milliseconds, as a long.
        BackpackManager.RETENTION_MS = ModConfig2.backpackLifetimeDays.get() * DAY_MILLIS;
    }
}
