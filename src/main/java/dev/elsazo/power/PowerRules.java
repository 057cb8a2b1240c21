package dev.elsazo.power;

import com.mojang.logging.LogUtils;

import dev.elsazo.core.MessageThrottle;
import dev.elsazo.core.MenuSync;
import dev.elsazo.data.CoreRecord;
import dev.elsazo.data.EmcRegistry;
import dev.elsazo.data.Identity;
import dev.elsazo.stellar.DrillerBlock;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;

/**
 * How Project Expansion is restricted.
 * <p>
 * At every recipe reload, and once the server has started, any recipe whose result is a
 * banned Project Expansion item is stripped. ProjectE's collectors and relays, and
 * Project Expansion's collectors, relays and the compact sun, are refused when placed.
 * <p>
 * Flowers and drillers are capped in number and must sit inside the owner's core zone.
 * Project Expansion's flower multiplier and compact sun bonus are clamped in its config.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class PowerRules {
    private static final Logger LOG = LogUtils.getLogger();
    /**
     * Namespace of Project Expansion's registry ids; an item or block counts as Project Expansion
     * only when its namespace equals this exactly.
     */
    private static final String PE = "projectexpansion";

    /** The only Project Expansion items that are not banned: the listed collectors, relays, EMC links, power flowers, fuels and matter, and the stars. */
    private static final Set<String> PE_KEEP = Set.of(
        "basic_collector", "basic_compressed_collector", "basic_emc_link",
        "basic_power_flower", "basic_relay",
        "dark_collector", "dark_compressed_collector", "dark_emc_link",
        "dark_power_flower", "dark_relay",
        "red_collector", "red_compressed_collector", "red_emc_link",
        "red_power_flower", "red_relay",
        "magenta_collector", "magenta_compressed_collector", "magenta_emc_link",
        "magenta_fuel", "magenta_fuel_block", "magenta_matter", "magenta_matter_block",
        "magenta_power_flower", "magenta_relay",
        "pink_collector", "pink_compressed_collector", "pink_emc_link",
        "pink_fuel", "pink_fuel_block", "pink_matter", "pink_matter_block",
        "pink_power_flower", "pink_relay",
        "purple_collector", "purple_compressed_collector", "purple_emc_link",
        "purple_matter", "purple_matter_block",
        "purple_power_flower", "purple_relay",
        "magnum_star_ein", "magnum_star_zwei", "magnum_star_drei", "magnum_star_vier",
        "magnum_star_sphere", "magnum_star_omega",
        "colossal_star_ein", "colossal_star_zwei", "colossal_star_drei",
        "colossal_star_vier", "colossal_star_sphere", "colossal_star_omega",
        "gargantuan_star_ein", "gargantuan_star_zwei", "gargantuan_star_drei",
        "gargantuan_star_vier", "gargantuan_star_sphere", "gargantuan_star_omega"
    );

    /** ProjectE's collectors and relays, refused when placed. */
    private static final Set<String> PROJECTE_GENERATORS = Set.of(
        "collector_mk1", "collector_mk2", "collector_mk3",
        "relay_mk1", "relay_mk2", "relay_mk3");

    /**
     * Highest flower multiplier allowed; clamp only lowers a value above it and never raises a
     * lower one.
     */
    private static final double MAX_FLOWER_MULTIPLIER = 1;

    private PowerRules() {
    }

    /**
     * True for any item in the Project Expansion namespace whose path is not in PE_KEEP. Items
     * with no registry id are never banned. Recipes, placement and inventories all use this, so
     * adding a path to PE_KEEP unbans it everywhere at once.
     */
    public static boolean banned(Item item) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
        return id != null && id.m_135827_().equals(PE) && !PE_KEEP.contains(id.m_135815_());
    }

    /**
     * ProjectE blocks match by exact path. Project Expansion blocks match by suffix, so every
     * tier's collector and relay is refused, including those in PE_KEEP: keeping the item does not
     * allow placing it.
     */
    private static boolean generatorBlock(net.minecraft.world.level.block.Block block) {
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(block);
        if (id == null) {
            return false;
        }
        if (id.m_135827_().equals("projecte")) {
            return PROJECTE_GENERATORS.contains(id.m_135815_());
        }
        return id.m_135827_().equals(PE) && (id.m_135815_().endsWith("_collector")
            || id.m_135815_().endsWith("_relay") || id.m_135815_().equals("compact_sun"));
    }

    /** Current and maximum flowers, then current and maximum drillers, of a player, pruning stale records as a side effect. */
    public static int[] limits(MinecraftServer server, UUID owner) {
        // Pruning before counting drops entries whose block is gone or listed twice, so the counts
        // cover blocks still present.
        ZoneLimits z = ZoneLimits.get(server);
        prune(server, z.flowersOf(owner), true);
        prune(server, z.drillersOf(owner), false);
        z.m_77762_();
        CoreRecord core = EmcRegistry.get(server).getCore(owner);
        // Without a core nothing can be in a zone, so both counts are zero and the driller cap is
        // zero as well.
        if (core == null) {
            return new int[] {0, ZoneLimits.FLOWERS, 0, 0};
        }
        // Only entries inside the current zone are counted; entries outside it stay in the lists
        // but do not count.
        return new int[] {
            count(z.flowersOf(owner), core), ZoneLimits.FLOWERS,
            count(z.drillersOf(owner), core), ZoneLimits.drillers(core.zoneSize)
        };
    }

    /**
     * Any Project Expansion block whose path ends in _power_flower, at every tier.
     */
    public static boolean flower(BlockState state) {
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        return id != null && id.m_135827_().equals(PE) && id.m_135815_().endsWith("_power_flower");
    }

    private static boolean driller(BlockState state) {
        return state.m_60734_() instanceof DrillerBlock;
    }

    // Strip the recipes whose result is banned, at every reload.

    @SubscribeEvent
    public static void onReloadListeners(AddReloadListenerEvent event) {
        RecipeManager recipes = event.getServerResources().m_206887_();
        RegistryAccess access = event.getRegistryAccess();
        event.addListener(new net.minecraft.server.packs.resources.SimplePreparableReloadListener<Void>() {
            // Preparation does nothing; all the work happens in the apply step.
            @Override
            protected Void m_5944_(@NotNull ResourceManager rm, @NotNull ProfilerFiller p) {
                return null;
            }

            @Override
            protected void m_5787_(Void v, @NotNull ResourceManager rm, @NotNull ProfilerFiller p) {
                strip(recipes, access);
            }
        });
    }

    private static void strip(RecipeManager recipes, RegistryAccess access) {
        List<net.minecraft.world.item.crafting.Recipe<?>> keep = new java.util.ArrayList<>();
        int removed = 0;
        for (net.minecraft.world.item.crafting.Recipe<?> r : recipes.m_44051_()) {
            ItemStack out;
            // A recipe whose result throws is treated as having an empty result and is kept, so
            // one bad recipe cannot abort the whole pass.
            try {
                out = r.m_8043_(access);
            } catch (RuntimeException e) {
                out = ItemStack.f_41583_;
            }
            if (!out.m_41619_() && banned(out.m_41720_())) {
                removed++;
            } else {
                keep.add(r);
            }
        }
        // The recipe set is replaced only when something was removed.
        if (removed > 0) {
            recipes.m_44024_(keep);
            LOG.info("Equivalent Conquest: removed {} Project Expansion recipes (only flowers MK 1-6, their parts and the stars remain)", removed);
        }
    }

    // Cap Project Expansion's flower multiplier and compact sun bonus in its config.

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Clamping runs before the recipe pass, and stripping runs again here on the server's live
        // recipe manager, on top of the reload pass.
        clampMultiplier();
        strip(event.getServer().m_129894_(), event.getServer().m_206579_());
    }

    /**
     * The config class is looked up by name, so this works without Project Expansion. A missing
     * class is ignored silently; any other failure is only logged and leaves the values as they
     * were.
     */
    private static void clampMultiplier() {
        try {
            Class<?> cfg = Class.forName("cool.furry.mc.forge.projectexpansion.config.Config");
            clamp(cfg, "powerflowerMultiplier", MAX_FLOWER_MULTIPLIER);
            // A cap of 0 sets any positive compact sun bonus back to zero.
            clamp(cfg, "compactSunBonus", 0);
        } catch (ClassNotFoundException e) {
            // Project Expansion absent.
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOG.warn("Equivalent Conquest: could not check Project Expansion's config: {}", e.toString());
        }
    }

    /**
     * Lowers a static ConfigValue field to max when its numeric value is above it. Fields that are
     * not ConfigValues, and values that are not Numbers, are left alone. Integer entries receive
     * (int) max, so 1.0 becomes 1; all others are set as a double.
     */
    private static void clamp(Class<?> cfg, String field, double max) throws ReflectiveOperationException {
        Field f = cfg.getDeclaredField(field);
        f.setAccessible(true);
        // A null target reads the field as static.
        Object value = f.get(null);
        if (value instanceof ForgeConfigSpec.ConfigValue<?> cv) {
            Object now = cv.get();
            if (now instanceof Number n && n.doubleValue() > max) {
                LOG.warn("=================================================================================");
                LOG.warn("Equivalent Conquest: Project Expansion '{}' is set to {} but Equivalent Conquest allows at most {}.", field, n, max);
                LOG.warn("Equivalent Conquest: it has been set back to {}. Raising it breaks the server's economy.", max);
                LOG.warn("=================================================================================");
                if (now instanceof Integer) {
                    ((ForgeConfigSpec.ConfigValue<Integer>) cv).set((int) max);
                } else {
                    ((ForgeConfigSpec.ConfigValue<Double>) cv).set(max);
                }
            }
        }
    }

    // Generators, and the flower and driller caps.

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        // LOW priority plus the cancel check: a placement already refused elsewhere is neither
        // recorded nor messaged. Only server-side player placements are checked.
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer p)
            || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        var state = event.getPlacedBlock();
        BlockPos pos = event.getPos();
        // A banned tier gets its own message before the generic generator refusal, and neither
        // reaches the cap checks.
        if (banned(state.m_60734_().m_5456_())) {
            refuse(event, p, "message.elsazo.power.removed_tier");
            return;
        }
        if (generatorBlock(state.m_60734_())) {
            refuse(event, p, "message.elsazo.power.no_generators");
            return;
        }
        boolean isFlower = flower(state);
        boolean isDriller = driller(state);
        if (!isFlower && !isDriller) {
            return;
        }
        UUID me = Identity.uuid(p);
        CoreRecord core = EmcRegistry.get(p.f_8924_).getCore(me);
        // The block must be in the core's dimension and inside its zone. A player without a core
        // can place neither kind.
        if (core == null || !core.dimension.equals(level.m_46472_()) || !core.contains(pos)) {
            refuse(event, p, isFlower ? "message.elsazo.power.flower_zone" : "message.elsazo.power.driller_zone");
            return;
        }
        ZoneLimits limits = ZoneLimits.get(p.f_8924_);
        // Drops any old record at this spot first, so placing again where a break went unseen is
        // not counted twice.
        limits.forget(level.m_46472_(), pos);
        List<ZoneLimits.Placed> list = isFlower ? limits.flowersOf(me) : limits.drillersOf(me);
        prune(p.f_8924_, list, isFlower);
        int max = isFlower ? ZoneLimits.FLOWERS : ZoneLimits.drillers(core.zoneSize);
        // With a cap of 5 and 5 counted, the sixth placement is refused.
        int have = count(list, core);
        if (have >= max) {
            refuse(event, p, isFlower ? "message.elsazo.power.flower_limit" : "message.elsazo.power.driller_limit", have, max);
            return;
        }
        // Recorded only after every check has passed. The message shows have + 1, for example 3 of
        // 5 after the third placement.
        list.add(new ZoneLimits.Placed(level.m_46472_(), pos.m_7949_()));
        limits.m_77762_();
        p.m_5661_(Component.m_237110_(isFlower ? "message.elsazo.power.flower_count" : "message.elsazo.power.driller_count",
                have + 1, max).m_130940_(net.minecraft.ChatFormatting.GRAY), true);
    }

    private static void refuse(BlockEvent.EntityPlaceEvent event, ServerPlayer p, String key, Object... args) {
        // Cancels before messaging, so the refusal holds even if the notice fails.
        event.setCanceled(true);
        MessageThrottle.sendError(p, Component.m_237110_(key, args));
        MenuSync.refreshMenu(p);
    }

    /**
     * Entries in another dimension or outside the zone are not counted; an empty list gives 0.
     */
    public static int count(List<ZoneLimits.Placed> list, CoreRecord core) {
        int n = 0;
        for (ZoneLimits.Placed e : list) {
            if (core.dimension.equals(e.dim()) && core.contains(e.pos())) {
                n++;
            }
        }
        return n;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBreak(BlockEvent.BreakEvent event) {
        // LOWEST priority plus the cancel check: a record is forgotten only for a break no other
        // handler cancelled.
        if (!event.isCanceled() && event.getLevel() instanceof ServerLevel level
            && (flower(event.getState()) || driller(event.getState()))) {
            ZoneLimits.get(level.m_7654_()).forget(level.m_46472_(), event.getPos());
        }
    }

    /** Forgets a player's flowers or drillers that no longer exist, and any listed twice. */
    private static void prune(MinecraftServer server, List<ZoneLimits.Placed> list, boolean flowers) {
        // Entries in a dimension the server no longer has are dropped. Loaded ones stay only while
        // the block there is still of the right kind.
        list.removeIf(e -> {
            ServerLevel lvl = server.m_129880_(e.dim());
            if (lvl == null) {
                return true;
            }
            if (!lvl.m_46749_(e.pos())) {
                // Unloaded, so not proven gone; forgetting it now would reset the cap.
                return false;
            }
            BlockState s = lvl.m_8055_(e.pos());
            return flowers ? !flower(s) : !driller(s);
        });
        java.util.Set<String> seen = new java.util.HashSet<>();
        // Keyed by dimension and packed position, keeping the first occurrence, so list order
        // decides which duplicate survives.
        list.removeIf(e -> !seen.add(e.dim().m_135782_() + "|" + e.pos().m_121878_()));
    }

    /**
     * Every 200 ticks, keeps the first five recorded flowers inside each owner's core
     * zone and breaks the rest (over the cap or outside the zone) where their chunk is
     * loaded.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        // Acts on ticks divisible by 200, which is every 10 seconds at 20 ticks per second. The
        // clamp runs every 6000 ticks, on every 30th of these passes.
        if (server.m_129921_() % 200 != 0) {
            return;
        }
        if (server.m_129921_() % 6000 == 0) {
            clampMultiplier(); // re-apply the config caps
        }
        ZoneLimits limits = ZoneLimits.get(server);
        EmcRegistry registry = EmcRegistry.get(server);
        boolean dirty = false;
        // This covers owners without a core too; every loaded flower of theirs is out of zone and
        // gets broken.
        for (var entry : limits.flowers.entrySet()) {
            CoreRecord core = registry.getCore(entry.getKey());
            List<ZoneLimits.Placed> list = entry.getValue();
            int before = list.size();
            prune(server, list, true);
            // Only in-zone flowers raise kept, in list order, so the earliest five recorded
            // survive and later ones are broken.
            int kept = 0;
            for (java.util.Iterator<ZoneLimits.Placed> it = list.iterator(); it.hasNext(); ) {
                ZoneLimits.Placed fl = it.next();
                boolean inZone = core != null && core.dimension.equals(fl.dim())
                    && core.contains(fl.pos());
                if (!inZone || kept >= ZoneLimits.FLOWERS) {
                    ServerLevel lvl = server.m_129880_(fl.dim());
                    // Entries in unloaded chunks stay listed and are retried on a later pass.
                    if (lvl != null && lvl.m_46749_(fl.pos())) {
                        // The block and its record go together, so no record outlives its flower.
                        lvl.m_46961_(fl.pos(), true);
                        it.remove();
                    }
                } else {
                    kept++;
                }
            }
            dirty |= list.size() != before;
        }
        if (dirty) {
            limits.m_77762_();
        }
    }

    /** Every 100 ticks, removes banned items from a player's inventory. */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Uses each player's own tick counter, so players are checked on different ticks.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer p)
            || p.f_19797_ % 100 != 0) {
            return;
        }
        var inv = p.m_150109_();
        boolean changed = false;
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (!s.m_41619_() && banned(s.m_41720_())) {
                // The whole stack is cleared, not a single item.
                inv.m_6836_(i, ItemStack.f_41583_);
                changed = true;
            }
        }
        if (changed) {
            p.m_5661_(Component.m_237115_("message.elsazo.power.item_gone")
                .m_130940_(net.minecraft.ChatFormatting.GRAY), true);
        }
    }
}
