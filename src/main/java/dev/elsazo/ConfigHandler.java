/*
 * Pushes server config values into public static fields of gameplay classes, which those classes
 * then read directly. The Loading and Reloading events both call apply, so editing the common file
 * while the server runs updates the fields in place. On the way apply converts units: minutes to
 * ticks at 1200 per minute, seconds to ticks at 20 per second, days to milliseconds, and text to
 * DayOfWeek and LocalTime. Fields are assigned in order, so a later line may read an earlier one.
 */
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
 * Copies {@link CommonConfig} values into the mod's static tuning fields on load/reload, so the
 * server config file drives gameplay.
 */
@Mod.EventBusSubscriber(modid = ElsaZo.MODID, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ConfigHandler {
    /**
     * 24 × 60 × 60 × 1000; as a long it keeps the day products in long arithmetic, e.g. 30 days
     * gives 2,592,000,000, past the int range.
     */
    private static final long DAY_MILLIS = 86_400_000L;

    private ConfigHandler() {}

    @SubscribeEvent
    public static void onLoad(ModConfigEvent.Loading e) { apply(e.getConfig()); }

    @SubscribeEvent
    public static void onReload(ModConfigEvent.Reloading e) { apply(e.getConfig()); }

    private static void apply(ModConfig cfg) {
        // Both configs registered in ElsaZo fire these events on the same bus; comparing the spec
        // by identity skips the client file's events.
        if (cfg.getSpec() != CommonConfig.spec) return;

        // Ultima
        UltimaManager.NEARBY_RANGE           = CommonConfig.ultimaWieldRadius.get();
        SoulLedger.maxSouls                  = CommonConfig.maxSouls.get();
        // floatValue narrows the config's number to the float these damage fields hold.
        UltimaAbility.damage                 = CommonConfig.scytheDamage.get().floatValue();
        UltimaAbility.altDamage              = CommonConfig.arrowDamage.get().floatValue();
        SoulProjectile.speed                 = CommonConfig.arrowSpeed.get();
        UltimaAbility.targetRange            = CommonConfig.lockRange.get();
        UltimaAbility.beamRange              = CommonConfig.beamRange.get();
        UltimaScythe.burnSoulCost            = CommonConfig.soulBurnSouls.get();
        UltimaScythe.wraithCount             = CommonConfig.soulBurnWraiths.get();
        UltimaScythe.wraithLifeTicks         = CommonConfig.wraithLifeTicks.get();
        UltimaScythe.reaperSoulCost          = CommonConfig.reaperSouls.get();
        UltimaScythe.reaperDurationTicks     = CommonConfig.reaperTicks.get();
        UltimaScythe.scareRange              = CommonConfig.scaredRadius.get();
        UltimaScythe.cooldownTicks           = CommonConfig.scytheCooldownTicks.get();
        UltimaScythe.soulReturnTicks         = CommonConfig.soulReturnTicks.get();
        RiftManager.RIFT_COOLDOWN             = CommonConfig.riftCooldownTicks.get();

        // Blood Moon
        BloodMoonEvent.enabled               = CommonConfig.bloodMoonEnabled.get();
        BloodMoonEvent.minNights             = CommonConfig.minNights.get();
        // Reads minNights just assigned above, so it must stay after that line; a max below the
        // min is lifted to it, e.g. min 4 and max 2 give maxNights 4.
        BloodMoonEvent.maxNights             = Math.max(BloodMoonEvent.minNights, CommonConfig.maxNights.get());
        BloodMoonEvent.wardHpLeft            = CommonConfig.wardHpLeft.get();

        // Raid log
        RaidLog.retentionMillis    = CommonConfig.keepDays.get() * DAY_MILLIS;
        RaidLog.maxEventsPerOwner  = CommonConfig.maxEntriesPerBase.get();

        // Recall, veinminer, Stellar Forcefield ore, auto restart
        RecallCrystal.COOLDOWN_TICKS    = CommonConfig.recallCooldownMinutes.get() * 1200L;
        // 15 seconds become 300 ticks.
        RecallCrystal.COMBAT_LOCK_TICKS = CommonConfig.recallCombatSeconds.get() * 20;
        StellarFeature.spawnChance      = CommonConfig.stellariteChancePercent.get();
        VeinMiner.perPlayerCap          = CommonConfig.blocksPerPlayerPerTick.get();
        VeinMiner.totalBudget           = CommonConfig.blocksPerTickTotal.get();
        AutoRestart.enabled             = CommonConfig.autoRestartEnabled.get();
        // Upper-casing with Locale.ROOT lets "sunday" or "Sunday" match SUNDAY whatever the system
        // locale; a name matching no day makes valueOf throw, which ends apply here and leaves the
        // fields below at their earlier values.
        AutoRestart.restartDay          = DayOfWeek.valueOf(
                CommonConfig.autoRestartDay.get().toUpperCase(Locale.ROOT));
        // parse takes ISO time text such as "04:00"; other text throws and likewise skips the rest
        // of apply.
        AutoRestart.restartTime         = LocalTime.parse(CommonConfig.autoRestartTime.get());
        AutoRestart.wipeMiningOnRestart = CommonConfig.wipeMiningWorld.get();
        AutoRestart.resetSchedule();    // re-read the schedule on the next tick

        // Mining World
        MiningWorld.ENABLED       = CommonConfig.miningWorldEnabled.get();
        MiningWorld.MAX_TICKS     = CommonConfig.miningWorldMinutes.get() * 1200L;
        MiningWorld.COOLDOWN_TICKS = CommonConfig.miningWorldCooldownMinutes.get() * 1200L;
        MiningWorld.MIN_DISTANCE  = CommonConfig.miningWorldMinDistance.get();

        BackpackManager.enabled = CommonConfig.backpackEnabled.get();
        BackpackManager.RETENTION_MS = CommonConfig.backpackLifetimeDays.get() * DAY_MILLIS;
    }
}
