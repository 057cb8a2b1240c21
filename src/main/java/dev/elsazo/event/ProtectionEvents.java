/*
 * Vetoes player actions and world mechanics that would change blocks or entities inside wards,
 * using Forge event handlers. For a ServerPlayer the handlers ask WardGuard whether the action is
 * allowed, send a throttled error through MessageThrottle, cancel the event and usually call
 * m_150429_ on the player's f_36095_. Handlers that also run for other players check the local
 * ZoneIndex instead, and only when the level's m_5776_ is true. The neighbor-notify, piston and
 * explosion handlers involve no player and compare block columns against ZoneState lookups. Three
 * separate handlers listen to RightClickItem, and only onPourInAir skips events that are already
 * cancelled.
 */
package dev.elsazo.event;

import com.mojang.datafixers.util.Pair;

import dev.elsazo.CommonConfig;
import dev.elsazo.big.ShapedBlock;
import dev.elsazo.bounty.BountyBoardBlock;
import dev.elsazo.chest.ChestBlock;
import dev.elsazo.core.MessageThrottle;
import dev.elsazo.core.WardGuard;
import dev.elsazo.core.ZoneIndex;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.data.ZoneGeometry;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.data.ZoneState;
import dev.elsazo.market.MarketRegistry;
import dev.elsazo.shop.ShopBlock;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BoatItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.FireChargeItem;
import net.minecraft.world.item.FlintAndSteelItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MinecartItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.FillBucketEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.level.PistonEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * The class is registered on the Forge bus through the annotation. Every handler is static, so the
 * private constructor only stops instances from being made.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class ProtectionEvents {
    private ProtectionEvents() {}

    /**
     * This is the generic denial message used by most handlers here. Because it goes through
     * MessageThrottle, repeated denials in quick succession may not each reach the player.
     */
    private static void notifyWardBlocked(ServerPlayer player) {
        MessageThrottle.sendError(player, Component.m_237115_("message.elsazo.ward.blocked"));
    }

    /**
     * Called after an entity interaction is cancelled. It first calls m_150429_ on f_36095_, and
     * also on f_36096_ when that is a different object, so the call is never repeated on the same
     * one. For a LivingEntity target it then sends a ClientboundSetEquipmentPacket keyed by
     * m_19879_. The packet lists every EquipmentSlot paired with m_41777_ of that slot's stack.
     * Non-living targets only get the first part.
     */
    private static void syncEquipment(ServerPlayer player, Entity target) {
        player.f_36095_.m_150429_();
        if (player.f_36096_ != player.f_36095_) {
            player.f_36096_.m_150429_();
        }
        if (target instanceof LivingEntity living) {
            List<Pair<EquipmentSlot, ItemStack>> list = new ArrayList<>();
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                list.add(Pair.of(slot, living.m_6844_(slot).m_41777_()));
            }
            player.f_8906_.m_9829_(new ClientboundSetEquipmentPacket(living.m_19879_(), list));
        }
    }

    /**
     * Vehicle items are sent through a position check plus markRecentPlacer, not through the
     * ordinary interaction check.
     */
    private static boolean isVehicleItem(ItemStack stack) {
        return stack.m_41720_() instanceof MinecartItem || stack.m_41720_() instanceof BoatItem;
    }

    /**
     * A break is cancelled if canBreakAt fails. For a bounty board or market board it is also
     * cancelled if canPlaceAt fails, so those boards need both permissions. This uses the local
     * isProtectedBlock, not WardGuard.isProtectedBlock.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player) {
            if (!WardGuard.canBreakAt(player, event.getPos())
                    || (isProtectedBlock(event.getState().m_60734_())
                        && !WardGuard.canPlaceAt(player, event.getPos()))) {
                notifyWardBlocked(player);
                event.setCanceled(true);
            }
        }
    }

    /**
     * Two stages run here. A failed canBreakAt gives the generic message. Otherwise, a block that
     * WardGuard.isProtectedBlock does not list is refused with the down_no_build message if
     * findWardDenyingBreak finds a ward at the centre of the block's column.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
                && !WardGuard.canBreakAt(player, event.getPos())) {
            notifyWardBlocked(player);
            event.setCanceled(true);
            // The resync is queued through f_8924_.execute, not called inline as the right-click
            // handlers do.
            player.f_8924_.execute(() -> player.f_36095_.m_150429_());
            // Returning here keeps the second stage from sending a second message for the same
            // placement.
            return;
        }
        if (event.getEntity() instanceof ServerPlayer player) {
            Block placed = event.getPlacedBlock().m_60734_();
            if (!WardGuard.isProtectedBlock(placed)) {
                BlockPos pos = event.getPos();
                if (WardGuard.findWardDenyingBreak(player, pos.m_123341_() + 0.5, pos.m_123343_() + 0.5) != null) {
                    notifyDownNoBuild(player);
                    event.setCanceled(true);
                    player.f_8924_.execute(() -> player.f_36095_.m_150429_());
                }
            }
        }
    }

    private static void notifyDownNoBuild(ServerPlayer player) {
        MessageThrottle.sendError(player, Component.m_237115_("message.elsazo.ward.down_no_build"));
    }

    /**
     * Matches any BucketItem except Items.f_42446_, plus flint and steel, fire charges and two
     * amulets identified only by their "projecte" registry id. An item with no registry key falls
     * through to false.
     */
    private static boolean isFluidOrFireItem(ItemStack stack) {
        if ((stack.m_41720_() instanceof BucketItem
                && !stack.m_150930_(Items.f_42446_))
                || stack.m_41720_() instanceof FlintAndSteelItem
                || stack.m_41720_() instanceof FireChargeItem) {
            return true;
        }
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (id != null && "projecte".equals(id.m_135827_())) {
            return "volcanite_amulet".equals(id.m_135815_())
                    || "evertide_amulet".equals(id.m_135815_());
        }
        return false;
    }

    /**
     * Items not matched by isFluidOrFireItem return false before any ward lookup. For matched
     * items the two lookups below cover the target column and the player's own column.
     */
    private static boolean isFluidPourBlocked(ServerPlayer player, ItemStack stack, double tx, double tz) {
        if (!isFluidOrFireItem(stack)) {
            return false;
        }
        // Can't pour on a denied target
        if (WardGuard.findWardDenyingBreak(player, tx, tz) != null) {
            return true;
        }
        // Can't pour from a player inside a denied zone
        return WardGuard.findWardDenyingBreak(player, player.m_20185_(), player.m_20189_()) != null;
    }

    /**
     * If the clicked state's m_247087_ is true, or no face is given, the clicked block itself is
     * the target. Otherwise the target is its neighbour on that face. For example, clicking the UP
     * face of (10,64,5) gives (10,65,5).
     */
    private static BlockPos resolvePlacePos(Level level, BlockPos clicked, @Nullable Direction face) {
        return level.m_8055_(clicked).m_247087_() || face == null
                ? clicked : clicked.m_121945_(face);
    }

    /**
     * Only bounty boards and market boards count here. isNearProtectedBlock casts such blocks to
     * ShapedBlock, so both classes must extend it or that cast throws.
     */
    private static boolean isProtectedBlock(Block block) {
        return block instanceof BountyBoardBlock
                || block instanceof MarketRegistry.MarketBoardBlock;
    }

    /**
     * Any ShopBlock counts as near at once, and other non-board blocks count as not near. For a
     * board, the code finds its origin and facing, then walks every position of the shape. It
     * returns true as soon as range gives 3 or less. Callers return 0 when no zone was found, so a
     * board outside any zone always counts as near.
     */
    private static boolean isNearProtectedBlock(BlockState state, BlockPos pos, ToIntFunction<BlockPos> range) {
        if (state.m_60734_() instanceof ShopBlock) return true;
        if (!isProtectedBlock(state.m_60734_())) return false;
        ShapedBlock shape = (ShapedBlock) state.m_60734_();
        BlockPos core = shape.getOrigin(pos, state);
        Direction facing = state.m_61143_(ShapedBlock.f_54117_);
        for (BlockPos block : shape.getPositions(core, facing)) {
            int dist = range.applyAsInt(block);
            if (dist <= 3) return true;
        }
        return false;
    }

    /**
     * Runs in order: a placement check, a protected-block check, a fluid and fire check, then one
     * interaction branch. Several of these can set DENY on the same event, and each may send its
     * own message.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        BlockPos pos = event.getPos();
        boolean isBlock = event.getItemStack().m_41720_() instanceof BlockItem;
        // placedPos is only resolved for BlockItems. For other items it stays the clicked
        // position, which is also where the fluid check below aims.
        BlockPos placedPos = isBlock ? resolvePlacePos(event.getLevel(), pos, event.getFace()) : pos;

        if (event.getEntity() instanceof ServerPlayer player) {
            // Block placement where the player may not build
            if (isBlock && !WardGuard.canBreakAtPoint(player, placedPos.m_123341_() + 0.5, placedPos.m_123343_() + 0.5)) {
                notifyWardBlocked(player);
                event.setUseItem(Event.Result.DENY);
                player.f_36095_.m_150429_();
            } else if (isBlock) {
                Block placedBlock = ((BlockItem)event.getItemStack().m_41720_()).m_40614_();
                // Blocks that WardGuard lists as protected skip the down_no_build check, just as
                // in onPlace.
                if (!WardGuard.isProtectedBlock(placedBlock)) {
                    double tx = placedPos.m_123341_() + 0.5;
                    double tz = placedPos.m_123343_() + 0.5;
                    if (WardGuard.findWardDenyingBreak(player, tx, tz) != null) {
                        notifyDownNoBuild(player);
                        event.setUseItem(Event.Result.DENY);
                        player.f_36095_.m_150429_();
                    }
                }
            }
            // This runs whatever the branch above decided, so a bucket aimed at a denied column is
            // refused even when the placement checks passed.
            if (isFluidPourBlocked(player, event.getItemStack(),
                    placedPos.m_123341_() + 0.5, placedPos.m_123343_() + 0.5)) {
                notifyDownNoBuild(player);
                event.setUseItem(Event.Result.DENY);
                player.f_36095_.m_150429_();
            }

            // The zone is looked up at the clicked block, not the placement target. The lambda
            // below needs it only for distance.
            var zone = ZoneManager.get(player.f_8924_).getZoneAt(player.m_9236_().m_46472_(), pos);

            if (event.getLevel().m_8055_(pos).m_60734_() instanceof ChestBlock
                    || isNearProtectedBlock(event.getLevel().m_8055_(pos), pos, p ->
                    zone == null ? 0 : ZoneGeometry.remainingRange(zone.pos, zone.zoneSize, p))) {
                // Mod chests and blocks near protected structures skip the checks below
            } else if (isVehicleItem(event.getItemStack())) {
                // The support block is the neighbour on the clicked face, or the block above when
                // there is no face. Both that column and the clicked block must pass before the
                // vehicle may be used.
                BlockPos support = pos.m_121945_(event.getFace() == null ? Direction.UP : event.getFace());
                if (WardGuard.canBreakAtPoint(player, support.m_123341_() + 0.5, support.m_123343_() + 0.5)) {
                    BlockPos spawn = pos;
                    if (WardGuard.canBreakAt(player, spawn)) {
                        // Marks the player before the vehicle entity exists, so onEntityJoin can
                        // later pass the new entity to tagEntityPlacer.
                        WardGuard.markRecentPlacer(player);
                        return;
                    }
                }
                notifyWardBlocked(player);
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.FAIL);
                player.f_36095_.m_150429_();
            } else if (!WardGuard.canInteractAt(player, pos)) {
                notifyWardBlocked(player);
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.FAIL);
                player.f_36095_.m_150429_();
            }
        } else if (event.getLevel().m_5776_()) {
            if (isBlock && ZoneIndex.isRestricted(placedPos.m_123341_() + 0.5, placedPos.m_123343_() + 0.5)) {
                event.setUseItem(Event.Result.DENY);
            }

            // ZoneIndex gives a centre and radius, so a BlockPos at y 0 is built to reuse
            // ZoneGeometry.remainingRange. Height does not matter for this distance.
            var zone = ZoneIndex.zoneAt(pos.m_123341_() + 0.5, pos.m_123343_() + 0.5);
            if (ZoneIndex.isLocked(pos.m_123341_() + 0.5, pos.m_123343_() + 0.5)
                    && !(event.getLevel().m_8055_(pos).m_60734_() instanceof ChestBlock)
                    && !isNearProtectedBlock(event.getLevel().m_8055_(pos), pos, p ->
                    zone == null ? 0 : ZoneGeometry.remainingRange(
                            new BlockPos(zone.centerX(), 0, zone.centerZ()), zone.radius(), p))) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.FAIL);
            }
        }
    }

    /**
     * Handles vehicle items used without a block target. The aim point comes from m_19907_ with a
     * reach of 5.0, and a MISS falls back to the player's own position. A vehicle used from inside
     * an allowed column is therefore judged there.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (isVehicleItem(event.getItemStack())) {
            HitResult hit = player.m_19907_(5.0, 1.0f, true);
            Vec3 vec = hit.m_6662_() == HitResult.Type.MISS
                    ? player.m_20182_() : hit.m_82450_();
            if (!WardGuard.canBreakAtPoint(player, vec.f_82479_, vec.f_82481_)) {
                notifyWardBlocked(player);
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.FAIL);
                player.f_36095_.m_150429_();
                return;
            }
            WardGuard.markRecentPlacer(player);
        }
    }

    /**
     * Returns early if the event is already cancelled, so an earlier denial does not cause a
     * second message. It uses the same 5.0 reach and MISS fallback as onRightClickItem.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPourInAir(PlayerInteractEvent.RightClickItem event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (event.isCanceled()) return;
        HitResult hit = player.m_19907_(5.0, 1.0f, true);
        Vec3 vec = hit.m_6662_() == HitResult.Type.MISS
                ? player.m_20182_() : hit.m_82450_();
        if (isFluidPourBlocked(player, event.getItemStack(), vec.f_82479_, vec.f_82481_)) {
            notifyDownNoBuild(player);
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
            player.f_36095_.m_150429_();
        }
    }

    /**
     * Cancels without a message. The ZoneIndex branch only runs when m_5776_ is true.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        BlockPos pos = event.getPos();
        if (event.getEntity() instanceof ServerPlayer player) {
            if (!WardGuard.canBreakAt(player, pos)) {
                event.setCanceled(true);
            }
        } else if (event.getLevel().m_5776_()
                && ZoneIndex.isRestricted(pos.m_123341_() + 0.5, pos.m_123343_() + 0.5)) {
            event.setCanceled(true);
        }
    }

    /**
     * Registered at default priority, unlike the other player handlers. With no position present
     * nothing is checked. Otherwise ServerPlayers use canBreakAt and anyone else uses
     * ZoneIndex.isRestricted on the column centre.
     */
    @SubscribeEvent
    public static void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        event.getPosition().ifPresent(pos -> {
            boolean rejected;
            if (event.getEntity() instanceof ServerPlayer player) {
                rejected = !WardGuard.canBreakAt(player, pos);
            } else {
                rejected = ZoneIndex.isRestricted(pos.m_123341_() + 0.5, pos.m_123343_() + 0.5);
            }
            if (rejected) event.setCanceled(true);
        });
    }

    /**
     * Checks the target entity's own X and Z, not the player's position. Unlike the specific
     * variant below, it sends no message, but it still resyncs equipment.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        Entity target = event.getTarget();
        if (event.getEntity() instanceof ServerPlayer player) {
            if (!WardGuard.canInteractAtPoint(player, target.m_20185_(), target.m_20189_())) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.FAIL);
                syncEquipment(player, target);
            }
        } else if (event.getLevel().m_5776_()
                && ZoneIndex.isLocked(target.m_20185_(), target.m_20189_())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onEntityInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        Entity target = event.getTarget();
        if (event.getEntity() instanceof ServerPlayer player) {
            if (!WardGuard.canInteractAtPoint(player, target.m_20185_(), target.m_20189_())) {
                notifyWardBlocked(player);
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.FAIL);
                syncEquipment(player, target);
            }
        } else if (event.getLevel().m_5776_()
                && ZoneIndex.isLocked(target.m_20185_(), target.m_20189_())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    /**
     * The decision is made entirely by canAttackEntity with the target entity.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAttack(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            if (!WardGuard.canAttackEntity(player, event.getTarget())) {
                notifyWardBlocked(player);
                event.setCanceled(true);
            }
        }
    }

    /**
     * Only entities newly added when m_5776_ is false reach tagEntityPlacer. Ones reloaded from
     * disk keep whatever tagging they already had. A level with no m_7654_ is skipped.
     */
    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (event.loadedFromDisk() || event.getLevel().m_5776_()) return;
        Entity entity = event.getEntity();
        if ((entity instanceof AbstractMinecart || entity instanceof Boat)
                && event.getLevel().m_7654_() != null) {
            WardGuard.tagEntityPlacer(event.getLevel().m_7654_(), entity);
        }
    }

    /**
     * The drop point is the hit location, or the player's position when there is no target. For a
     * block hit it is taken from the neighbour on the hit face, so clicking the UP face of
     * (3,70,3) tests column (3,71,3). The event is denied if the player may not break there, or if
     * findNearestWard finds a ward within bucketBanRange given the player's UUID. It is also
     * denied if the fluid rules block the event's empty bucket stack.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onBucket(FillBucketEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            HitResult target = event.getTarget();
            Vec3 dropPoint = target == null ? player.m_20182_() : target.m_82450_();
            if (target instanceof BlockHitResult blockHit) {
                dropPoint = Vec3.m_82512_(blockHit.m_82425_().m_121945_(blockHit.m_82434_()));
            }
            boolean inZone = WardGuard.canBreakAtPoint(player, dropPoint.f_82479_, dropPoint.f_82481_);
            boolean nearOther = WardGuard.findNearestWard(player.f_8924_, player.m_9236_().m_46472_(),
                    dropPoint.f_82479_, dropPoint.f_82481_, CommonConfig.bucketBanRange.get(),
                    PlayerIdentity.getPlayerUuid(player)) != null;
            boolean fluidBlocked = isFluidPourBlocked(player, event.getEmptyBucket(),
                    dropPoint.f_82479_, dropPoint.f_82481_);
            if (!inZone || nearOther || fluidBlocked) {
                notifyWardBlocked(player);
                event.setCanceled(true);
                event.setResult(Event.Result.DENY);
                player.f_36095_.m_150429_();
            }
        }
    }

    /**
     * Covers bucket use through RightClickItem with the same reach and fallback as the other item
     * handlers. It applies the two ward tests from onBucket but not the fluid rule, which
     * onPourInAir handles. It does not check whether the event is already cancelled.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onBucketInAir(PlayerInteractEvent.RightClickItem event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(event.getItemStack().m_41720_() instanceof BucketItem)) return;

        HitResult hit = player.m_19907_(5.0, 1.0f, true);
        Vec3 vec = hit.m_6662_() == HitResult.Type.MISS
                ? player.m_20182_() : hit.m_82450_();
        boolean inZone = WardGuard.canBreakAtPoint(player, vec.f_82479_, vec.f_82481_);
        boolean nearOther = WardGuard.findNearestWard(player.f_8924_, player.m_9236_().m_46472_(),
                vec.f_82479_, vec.f_82481_, CommonConfig.bucketBanRange.get(),
                PlayerIdentity.getPlayerUuid(player)) != null;
        if (!inZone || nearOther) {
            notifyWardBlocked(player);
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
            player.f_36095_.m_150429_();
        }
    }

    // ── zone-boundary dispenser warding ──────────────────────────────────────────

    @SubscribeEvent
    public static void onNeighborNotify(BlockEvent.NeighborNotifyEvent event) {
        // The source state is the changed block, and only states with a fluid part are processed,
        // because of the test below.
        BlockState source = event.getState();
        if (source.m_60819_().m_76178_()) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        BlockPos changedPos = event.getPos();
        // Changes outside every ward return at once. Later steps measure against this zone's
        // centre and size.
        ZoneState zones = WardGuard.findWardAtPoint(level.m_7654_(), level.m_46472_(), changedPos.m_123341_() + 0.5, changedPos.m_123343_() + 0.5);
        if (zones == null) return;

        // Each edge is tested in turn on X and then Z, and the first match wins, so a corner takes
        // its X direction. For example, a centre X of 100 with half 8 gives WEST at X 92 and EAST
        // at X 108.
        int half = ZoneGeometry.halfRange(zones.zoneSize);
        Direction inward = null;
        if (changedPos.m_123341_() == zones.pos.m_123341_() - half) inward = Direction.WEST;
        else if (changedPos.m_123341_() == zones.pos.m_123341_() + half) inward = Direction.EAST;
        else if (changedPos.m_123343_() == zones.pos.m_123343_() - half) inward = Direction.NORTH;
        else if (changedPos.m_123343_() == zones.pos.m_123343_() + half) inward = Direction.SOUTH;
        if (inward == null) return;

        // The neighbour one step in the chosen direction decides the case. It acts if it is a
        // dispenser, or if it has fluid while the source's fluid fails m_76170_.
        BlockState neighbor = level.m_8055_(changedPos.m_121945_(inward));
        boolean pushesInward = neighbor.m_60734_() instanceof DispenserBlock;
        boolean awayComplexFluid = !neighbor.m_60819_().m_76178_()
                && !source.m_60819_().m_76170_();
        if (!pushesInward && !awayComplexFluid) return;

        Block newBlock = source.m_60734_();
        // Stops unless the changed block is exactly the block given by m_76188_ of its own fluid
        // state.
        if (newBlock != source.m_60819_().m_76188_().m_60734_()) return;

        // Replaces the block with Blocks.f_50016_ using flag 3, then shows six particles at its
        // centre. The sound plays only when m_188503_(8) returns 0, so it is not heard on every
        // replacement.
        level.m_7731_(changedPos, Blocks.f_50016_.m_49966_(), 3);
        level.m_8767_(ParticleTypes.f_175830_,
                changedPos.m_123341_() + 0.5, changedPos.m_123342_() + 0.5, changedPos.m_123343_() + 0.5,
                6, 0.3, 0.3, 0.3, 0.1);
        if (level.m_213780_().m_188503_(8) == 0) {
            level.m_5594_(null, changedPos, SoundEvents.f_11937_,
                    SoundSource.BLOCKS, 0.4f, 1.6f);
        }
    }

    // ── zone-boundary piston extend/retract warding ──────────────────────

    @SubscribeEvent
    public static void onPiston(PistonEvent.Pre event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        MinecraftServer server = level.m_7654_();
        BlockPos pushPos = event.getPos();
        // When the piston retracts, blocks move against its facing, so the destination step is
        // reversed.
        Direction pushDir = event.getPistonMoveType().isExtend ? event.getDirection() : event.getDirection().m_122424_();

        // The ward containing the piston's column, which may be null, is the reference that every
        // moved block must share.
        ZoneState source = WardGuard.findWardAtPoint(server, level.m_46472_(), pushPos.m_123341_() + 0.5, pushPos.m_123343_() + 0.5);

        PistonStructureResolver resolver = event.getStructureHelper();
        if (resolver == null) return;

        List<BlockPos> affected = new ArrayList<>();
        // The resolver's two position lists are added only when m_60422_ returns true. The cell
        // directly in front of the piston is always added.
        if (resolver.m_60422_()) {
            affected.addAll(resolver.m_60436_());
            affected.addAll(resolver.m_60437_());
        }
        affected.add(pushPos.m_121945_(event.getDirection()));

        // Zones are compared by reference, and a null matches only another null. A piston outside
        // every ward moving blocks that stay outside is allowed, but pushing one block into a
        // ward, or pulling one out of it, cancels the whole move.
        for (BlockPos p : affected) {
            ZoneState involvedZone = WardGuard.findWardAtPoint(server, level.m_46472_(), p.m_123341_() + 0.5, p.m_123343_() + 0.5);
            if (involvedZone != source) {
                event.setCanceled(true);
                return;
            }
            BlockPos destPos = p.m_121945_(pushDir);
            ZoneState destZone = WardGuard.findWardAtPoint(server, level.m_46472_(), destPos.m_123341_() + 0.5, destPos.m_123343_() + 0.5);
            if (destZone != source) {
                event.setCanceled(true);
                return;
            }
        }
    }

    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event) {
        // Levels with f_46443_ set, or with no server, are left alone.
        if (event.getLevel().f_46443_) return;
        MinecraftServer server = event.getLevel().m_7654_();
        if (server == null) return;
        // The explosion still happens, but every affected block whose column lies inside any ward
        // is removed from the list, so those blocks are not destroyed.
        event.getAffectedBlocks().removeIf(p ->
                WardGuard.findWardAtPoint(server, event.getLevel().m_46472_(), p.m_123341_() + 0.5, p.m_123343_() + 0.5) != null);
    }

    /** Cancels a player's teleport when the target point lies in a ward found for that player. */
    @SubscribeEvent
    public static void onTeleport(EntityTeleportEvent event) {
        // Only players are checked. Other entities teleport freely.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Only the target X and Z are tested, and the lookup uses the player's current dimension,
        // not the destination's.
        if (WardGuard.findWardContaining(player.f_8924_, player.m_9236_().m_46472_(),
                event.getTargetX(), event.getTargetZ(), PlayerIdentity.getPlayerUuid(player)) != null) {
            event.setCanceled(true);
            notifyWardBlocked(player);
        }
    }
}
