/*
 * Enforces ward rules by listening to Forge block, interaction, entity, bucket, fluid, piston,
 * explosion and teleport events and cancelling or denying those a ward forbids. Server-side player
 * handlers ask WardService whether the player may break, build, use or attack at a position. When
 * refused, they send one throttled error message and resync the inventory so the client drops its
 * predicted result. Client-side branches repeat the checks against ClientWardState without
 * messages. Fluid, piston and explosion handlers look only at shieldedZoneAt. Vehicle placement is
 * noted with notePlacer and new vehicles are tagged when they join the level.
 */
package dev.elsazo.event;

import com.mojang.datafixers.util.Pair;

import dev.elsazo.CommonConfig;
import dev.elsazo.big.BigBlock;
import dev.elsazo.bounty.BountyBoardBlock;
import dev.elsazo.chest.EmcChestBlock;
import dev.elsazo.core.ClientWardState;
import dev.elsazo.core.MessageThrottle;
import dev.elsazo.core.WardService;
import dev.elsazo.data.CoreRecord;
import dev.elsazo.data.EmcRegistry;
import dev.elsazo.data.Identity;
import dev.elsazo.data.ZoneMath;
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
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BoatItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.ItemStack;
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

import org.jetbrains.annotations.Nullable;

/**
 * Ward enforcement: breaking, placing, use, vehicles, fluids, pistons,
 * explosions and teleports.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class WardEvents {
    /**
     * Holds only static handlers, which the EventBusSubscriber annotation registers, so no
     * instance is ever made.
     */
    private WardEvents() {
    }

    private static void blockedMessage(ServerPlayer player) {
        // Every refusal in this class reports the same translation key, so players see one message
        // whatever the action was.
        MessageThrottle.sendError(player, Component.m_237115_("message.elsazo.ward.blocked"));
    }

    /**
     * After a denied action, sends the real inventory and the target's
     * equipment back so the client does not keep its predicted state.
     */
    private static void resync(ServerPlayer player, Entity target) {
        // The player's own inventory menu is always resynced.
        player.f_36095_.m_150429_();
        // An open container menu is a separate object from the inventory menu, so it is resynced
        // as well; the denied click may have changed it on the client.
        if (player.f_36096_ != player.f_36095_) {
            player.f_36096_.m_150429_();
        }
        if (target instanceof LivingEntity living) {
            // The list covers every EquipmentSlot value, so the packet overwrites all slots the
            // client may have changed by prediction, not just the hands.
            List<Pair<EquipmentSlot, ItemStack>> gear = new ArrayList<>();
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                gear.add(Pair.of(slot, living.m_6844_(slot).m_41777_()));
            }
            // The packet goes only to this player and is keyed by the target's entity id.
            player.f_8906_.m_9829_(new ClientboundSetEquipmentPacket(living.m_19879_(), gear));
        }
    }

    /**
     * Minecart and boat items spawn entities rather than placing blocks, so the use handlers check
     * them with build rules at the drop point.
     */
    private static boolean isVehicleItem(ItemStack stack) {
        return stack.m_41720_() instanceof MinecartItem || stack.m_41720_() instanceof BoatItem;
    }

    // --- blocks --------------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onBreak(BlockEvent.BreakEvent event) {
        // Only server players are checked; breaks by other entities and client-side events pass
        // through.
        if (!(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }
        // The ward check runs first; the board rule below is reached only when the ward already
        // allows the break.
        if (!WardService.mayBreak(player, event.getPos())) {
            blockedMessage(player);
            event.setCanceled(true);
            return;
        }
        // Boards have their own break rule on top of the ward
        boolean board = isBoard(event.getState().m_60734_())
                && !WardService.mayBreakBoard(player, event.getPos());
        // board is true only for a board block that mayBreakBoard refuses; every other block that
        // passed the ward check breaks normally.
        if (board) {
            blockedMessage(player);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        // Placement uses the same mayBreak rule as breaking. Entities that are not server players
        // are not checked here.
        if (event.getEntity() instanceof ServerPlayer player
                && !WardService.mayBreak(player, event.getPos())) {
            blockedMessage(player);
            event.setCanceled(true);
            // Resync the inventory on the next server task run
            player.f_8924_.execute(() -> player.f_36095_.m_150429_());
        }
    }

    // --- use ------------------------------------------------------------------

    /**
     * Where the block about to be placed ends up: the clicked block itself if
     * it can be replaced, otherwise its neighbour on the clicked face.
     */
    private static BlockPos placeTarget(Level level, BlockPos hit, @Nullable Direction face) {
        // When face is null the clicked position is returned even if it cannot be replaced.
        // Example: clicking the top of stone gives the block above it, while clicking a
        // replaceable block keeps the clicked position.
        return !level.m_8055_(hit).m_247087_() && face != null
                ? hit.m_121945_(face) : hit;
    }

    /**
     * Both board kinds share the footprint-based opening rule in openToAll and the extra break
     * rule in onBreak.
     */
    private static boolean isBoard(Block block) {
        return block instanceof BountyBoardBlock
                || block instanceof MarketRegistry.MarketBoardBlock;
    }

    /**
     * Shops are always usable. Boards are usable when any part of their
     * footprint lies within 3 blocks of the zone edge.
     */
    private static boolean openToAll(BlockState state, BlockPos pos,
                                     ToIntFunction<BlockPos> fromEdge) {
        // Shops return true before any zone distance is asked for, so they stay usable even deep
        // inside a zone.
        if (state.m_60734_() instanceof ShopBlock) {
            return true;
        }
        if (!isBoard(state.m_60734_())) {
            return false;
        }
        // The cast requires both board classes to be BigBlock; isBoard has already filtered out
        // every other block.
        BigBlock big = (BigBlock) state.m_60734_();
        // Walks every part of the footprint from the master position and facing, and the first
        // part with distance 3 or less opens the board. Example: a part at distance 3 opens it,
        // while all parts at 4 or more keep it closed. Callers pass 0 when there is no zone, so a
        // board outside any zone is always open.
        for (BlockPos part : big.parts(big.master(pos, state),
                state.m_61143_(BigBlock.f_54117_))) {
            if (fromEdge.applyAsInt(part) <= 3) {
                return true;
            }
        }
        return false;
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // The placement cell is worked out before the side split so the server and client branches
        // check the same cell.
        BlockPos pos = event.getPos();
        boolean placesBlock = event.getItemStack().m_41720_() instanceof BlockItem;
        BlockPos target = placesBlock
                ? placeTarget(event.getLevel(), pos, event.getFace()) : pos;

        if (event.getEntity() instanceof ServerPlayer player) {
            // Only the item use is denied. The click still continues to the block-use checks
            // below, so a door can be opened while holding a block the player may not place.
            if (placesBlock && !WardService.mayBuildAt(player,
                    target.m_123341_() + 0.5, target.m_123343_() + 0.5)) {
                blockedMessage(player);
                event.setUseItem(Event.Result.DENY);
                player.f_36095_.m_150429_();
            }
            // zone is null when the clicked position lies in no zone; the lambda below then
            // reports distance 0.
            CoreRecord zone = EmcRegistry.get(player.f_8924_)
                    .zoneContaining(player.m_9236_().m_46472_(), pos);
            BlockState clicked = event.getLevel().m_8055_(pos);
            // Emc chests are never refused by this handler.
            if (clicked.m_60734_() instanceof EmcChestBlock) {
                return; // chests are not checked here
            }
            // Shops and boards near the zone edge skip both the vehicle and the use checks.
            if (openToAll(clicked, pos, part -> zone == null ? 0
                    : ZoneMath.fromEdge(zone.pos, zone.zoneSize, part))) {
                return;
            }
            ItemStack held = event.getItemStack();
            // Vehicle items get their own rule and return without the general use check.
            if (isVehicleItem(held)) {
                // Placing a vehicle needs building rights where it drops and
                // breaking rights on the clicked block
                BlockPos dropAt = pos.m_121945_(event.getFace() == null
                        ? Direction.UP : event.getFace());
                // Both rights are needed: building where the vehicle lands and breaking the
                // clicked block.
                if (WardService.mayBuildAt(player, dropAt.m_123341_() + 0.5, dropAt.m_123343_() + 0.5)
                        && WardService.mayBreak(player, pos)) {
                    // notePlacer runs before the vehicle entity exists, so it comes before the
                    // tagVehicle call made in onEntityJoin when that entity joins the level.
                    WardService.notePlacer(player);
                } else {
                    blockedMessage(player);
                    event.setCanceled(true);
                    event.setCancellationResult(InteractionResult.FAIL);
                    player.f_36095_.m_150429_();
                }
                return;
            }
            // Every remaining right-click on a block needs use rights at the clicked position, not
            // at the placement cell.
            if (!WardService.mayUse(player, pos)) {
                blockedMessage(player);
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.FAIL);
                player.f_36095_.m_150429_();
            }
            return;
        }
        // The client branch cancels without a message or resync, which leaves reporting to the
        // server.
        if (event.getLevel().m_5776_()) {
            if (placesBlock && ClientWardState.hostileAt(
                    target.m_123341_() + 0.5, target.m_123343_() + 0.5)) {
                event.setUseItem(Event.Result.DENY);
            }
            // The same use check, mirrored on the client
            ClientWardState.Ward w = ClientWardState.at(pos.m_123341_() + 0.5, pos.m_123343_() + 0.5);
            // Cancels only if use is refused here, the block is not an Emc chest and it is not
            // open to all, mirroring the server order of checks.
            if (ClientWardState.noUseAt(pos.m_123341_() + 0.5, pos.m_123343_() + 0.5)
                    && !(event.getLevel().m_8055_(pos).m_60734_() instanceof EmcChestBlock)
                    && !openToAll(event.getLevel().m_8055_(pos), pos,
                    part -> w == null ? 0
                            : ZoneMath.fromEdge(new BlockPos(
                            w.centreX(), 0, w.centreZ()), w.size(), part))) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.FAIL);
            }
        }
    }

    /** Vehicle items used without a clicked block are checked at the aimed point. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        // onBucketInAir also subscribes to RightClickItem; each handler filters for its own item
        // type.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ItemStack stack = event.getItemStack();
        if (!isVehicleItem(stack)) return;

        // Looks for the aimed point up to 5 blocks away; on a miss the player's own position is
        // used instead.
        HitResult hit = player.m_19907_(5.0, 1.0F, true);
        Vec3 at = hit.m_6662_() == HitResult.Type.MISS ? player.m_20182_() : hit.m_82450_();
        // Only x and z are checked, so the height of the aimed point makes no difference.
        if (!WardService.mayBuildAt(player, at.f_82479_, at.f_82481_)) {
            blockedMessage(player);
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
            player.f_36095_.m_150429_();
        } else {
            WardService.notePlacer(player);
        }
    }

    // --- breaking --------------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        // No message is sent here; onBreak reports refused breaks.
        BlockPos pos = event.getPos();
        if (event.getEntity() instanceof ServerPlayer player) {
            if (!WardService.mayBreak(player, pos)) {
                event.setCanceled(true);
            }
        } else if (event.getLevel().m_5776_()
                && ClientWardState.hostileAt(pos.m_123341_() + 0.5, pos.m_123343_() + 0.5)) {
            event.setCanceled(true);
        }
    }

    /**
     * Stops mining progress on blocks the player may not break, using the
     * server check on the server and the client ward state on the client.
     */
    @SubscribeEvent
    public static void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        // Events without a position are left alone.
        event.getPosition().ifPresent(pos -> {
            Player player = event.getEntity();
            boolean no;
            // Server players get the real check, and any other player object is judged by the
            // client ward state.
            if (player instanceof ServerPlayer sp) {
                no = !WardService.mayBreak(sp, pos);
            } else {
                no = ClientWardState.hostileAt(pos.m_123341_() + 0.5, pos.m_123343_() + 0.5);
            }
            if (no) {
                event.setCanceled(true);
            }
        });
    }

    // --- entities --------------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        // Entities are judged by their x and z, not by the block under them.
        Entity target = event.getTarget();
        if (event.getEntity() instanceof ServerPlayer player) {
            // This handler refuses without a message; the EntityInteractSpecific handler below
            // does send one.
            if (!WardService.mayUseAt(player, target.m_20185_(), target.m_20189_())) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.FAIL);
                // Resync restores both the inventory and the target's equipment, since
                // interactions can change either, for example putting an item on a stand.
                resync(player, target);
            }
        } else if (event.getLevel().m_5776_()
                && ClientWardState.noUseAt(target.m_20185_(), target.m_20189_())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onEntityInteractSpecific(PlayerInteractEvent.EntityInteractSpecific e) {
        Entity target = e.getTarget();
        if (e.getEntity() instanceof ServerPlayer player) {
            // Same rule as onEntityInteract, with a message added.
            if (!WardService.mayUseAt(player, target.m_20185_(), target.m_20189_())) {
                blockedMessage(player);
                e.setCanceled(true);
                e.setCancellationResult(InteractionResult.FAIL);
                resync(player, target);
            }
        } else if (e.getLevel().m_5776_() && ClientWardState.noUseAt(target.m_20185_(), target.m_20189_())) {
            e.setCanceled(true);
            e.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAttack(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // mayAttack receives the target entity itself, not a position.
        if (!WardService.mayAttack(player, event.getTarget())) {
            blockedMessage(player);
            event.setCanceled(true);
        }
    }

    // --- vehicles: who put this here ------------------------------------------

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Only newly spawned vehicles are tagged, not ones loaded from disk
        if (event.loadedFromDisk() || event.getLevel().m_5776_()) {
            // Client levels are also skipped, so tagging happens only on the server.
            return;
        }
        Entity entity = event.getEntity();
        // tagVehicle needs the server, so it is skipped when the level has none.
        if ((entity instanceof AbstractMinecart || entity instanceof Boat)
                && event.getLevel().m_7654_() != null) {
            WardService.tagVehicle(event.getLevel().m_7654_(), entity);
        }
    }

    // --- fluids ----------------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onBucket(FillBucketEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        HitResult hit = event.getTarget();
        // Without a hit the player's position is used.
        Vec3 at = hit == null ? player.m_20182_() : hit.m_82450_();
        if (hit instanceof BlockHitResult bhr) {
            // For a block hit, the point moves to the centre of the neighbour on the hit face,
            // where fluid would be placed. Example: hitting the top of the block at (10,64,10)
            // gives (10.5,65.5,10.5).
            at = Vec3.m_82512_(bhr.m_82425_().m_121945_(bhr.m_82434_()));
        }
        // Refused when the player cannot build there, or when shieldedNear finds any zone within
        // the configured bucketBanRange for this player's uuid.
        boolean refused = !WardService.mayBuildAt(player, at.f_82479_, at.f_82481_)
                || WardService.shieldedNear(player.f_8924_,
                player.m_9236_().m_46472_(), at.f_82479_, at.f_82481_,
                CommonConfig.bucketBanRange.get(), Identity.uuid(player)) != null;
        if (refused) {
            blockedMessage(player);
            event.setCanceled(true);
            // The event is both cancelled and given a DENY result.
            event.setResult(Event.Result.DENY);
            player.f_36095_.m_150429_();
        }
    }

    /**
     * Buckets used without a clicked block are checked at the aimed point,
     * with the same rules as {@link #onBucket}.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onBucketInAir(PlayerInteractEvent.RightClickItem event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!(event.getItemStack().m_41720_() instanceof BucketItem)) {
            return;
        }
        // Same aiming rule as onRightClickItem.
        HitResult hit = player.m_19907_(5.0, 1.0F, true);
        Vec3 at = hit.m_6662_() == HitResult.Type.MISS
                ? player.m_20182_() : hit.m_82450_();
        boolean refused = !WardService.mayBuildAt(player, at.f_82479_, at.f_82481_)
                || WardService.shieldedNear(player.f_8924_,
                player.m_9236_().m_46472_(), at.f_82479_, at.f_82481_,
                CommonConfig.bucketBanRange.get(), Identity.uuid(player)) != null;
        if (refused) {
            blockedMessage(player);
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
            player.f_36095_.m_150429_();
        }
    }

    /**
     * Fluid on the border line of a shielded zone that is fed from outside,
     * by a dispenser next to it or by outside fluid flowing in, is removed.
     */
    @SubscribeEvent
    public static void onNeighborNotify(BlockEvent.NeighborNotifyEvent event) {
        BlockState state = event.getState();
        // Blocks without fluid and non-server levels are ignored.
        if (state.m_60819_().m_76178_()
                || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        BlockPos pos = event.getPos();
        MinecraftServer server = level.m_7654_();
        // Only positions inside a shielded zone are considered.
        CoreRecord zone = WardService.shieldedZoneAt(server,
                level.m_46472_(), pos.m_123341_() + 0.5, pos.m_123343_() + 0.5);
        if (zone == null) {
            return;
        }
        // A position is on the border line when its x or z equals the centre plus or minus half.
        // Example: centre x 100 with half 8 puts the west line at 92 and the east line at 108. The
        // tests run in order, so a corner counts as west or east.
        int half = ZoneMath.halfExtent(zone.zoneSize);
        Direction out = null;
        if (pos.m_123341_() == zone.pos.m_123341_() - half) out = Direction.WEST;
        else if (pos.m_123341_() == zone.pos.m_123341_() + half) out = Direction.EAST;
        else if (pos.m_123343_() == zone.pos.m_123343_() - half) out = Direction.NORTH;
        else if (pos.m_123343_() == zone.pos.m_123343_() + half) out = Direction.SOUTH;
        if (out == null) {
            return;
        }
        // Looks at the block just outside the line in the outward direction.
        BlockState outside = level.m_8055_(pos.m_121945_(out));
        boolean apparatus = outside.m_60734_() instanceof DispenserBlock;
        // Non-source fluid on the line with fluid just outside it
        boolean artesian = !outside.m_60819_().m_76178_()
                && !state.m_60819_().m_76170_();
        // Fluid fed by neither a dispenser nor outside fluid is kept.
        if (!apparatus && !artesian) {
            return;
        }
        // The block is removed only when it is the block its own fluid state maps to, so blocks
        // that merely hold fluid are left in place.
        if (state.m_60734_() == state.m_60819_().m_76188_().m_60734_()) {
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            level.m_8767_(ParticleTypes.f_175830_,
                    pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, 6, 0.3, 0.3, 0.3, 0.1);
            // A random draw gates the sound so it does not play on every removal.
            if (level.m_213780_().m_188503_(8) == 0) {
                level.m_5594_(null, pos, SoundEvents.f_11937_,
                        SoundSource.BLOCKS, 0.4F, 1.6F);
            }
        }
    }

    // --- pistons ---------------------------------------------------------------

    /**
     * A piston may only move blocks that stay within its own shielded zone
     * (or stay outside any, if the piston is outside): every moved block, and
     * the square each lands on, must be in the same zone as the piston.
     */
    @SubscribeEvent
    public static void onPiston(PistonEvent.Pre event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        MinecraftServer server = level.m_7654_();
        BlockPos piston = event.getPos();
        // pistonZone is null for a piston outside any shielded zone, and moved blocks must then
        // also be outside.
        CoreRecord pistonZone = WardService.shieldedZoneAt(server,
                level.m_46472_(), piston.m_123341_() + 0.5, piston.m_123343_() + 0.5);
        PistonStructureResolver helper = event.getStructureHelper();
        if (helper == null) {
            return;
        }
        // Retracting pulls blocks the opposite way from the piston's facing, so landing cells use
        // the reversed direction.
        Direction move = event.getPistonMoveType().isExtend
                ? event.getDirection() : event.getDirection().m_122424_();
        List<BlockPos> moved = new ArrayList<>();
        // The helper's position lists are added only when its check returns true; otherwise only
        // the head position is checked.
        if (helper.m_60422_()) {
            moved.addAll(helper.m_60436_());
            moved.addAll(helper.m_60437_());
        }
        // The cell in front of the piston is always checked, even when nothing was resolved.
        moved.add(piston.m_121945_(event.getDirection()));
        for (BlockPos movedPos : moved) {
            CoreRecord zone = WardService.shieldedZoneAt(server,
                    level.m_46472_(), movedPos.m_123341_() + 0.5, movedPos.m_123343_() + 0.5);
            // Zones are compared by reference, so a block must be in the very same record. Two
            // nulls match, which lets pistons outside any zone move blocks that stay outside.
            if (zone != pistonZone) {
                event.setCanceled(true);
                return;
            }
            // The landing cell must also be in the piston's zone, so blocks cannot be pushed
            // across the border in either direction.
            BlockPos landing = movedPos.m_121945_(move);
            CoreRecord landingZone = WardService.shieldedZoneAt(server,
                    level.m_46472_(), landing.m_123341_() + 0.5, landing.m_123343_() + 0.5);
            if (landingZone != pistonZone) {
                event.setCanceled(true);
                return;
            }
        }
    }

    // --- explosions --------------------------------------------------------------

    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event) {
        // Only the server filters affected blocks.
        if (event.getLevel().f_46443_) {
            return;
        }
        MinecraftServer server = event.getLevel().m_7654_();
        if (server == null) {
            return;
        }
        // Any position inside a shielded zone is dropped from the affected list whatever caused
        // the explosion; blocks outside still break.
        event.getAffectedBlocks().removeIf(p -> WardService.shieldedZoneAt(server,
                event.getLevel().m_46472_(), p.m_123341_() + 0.5, p.m_123343_() + 0.5) != null);
    }

    @SubscribeEvent
    public static void onTeleport(EntityTeleportEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Only the target x and z are checked; shieldedAgainst gets the player's uuid, and any
        // non-null zone cancels the teleport.
        CoreRecord zone = WardService.shieldedAgainst(player.f_8924_,
                player.m_9236_().m_46472_(), event.getTargetX(), event.getTargetZ(),
                Identity.uuid(player));
        if (zone != null) {
            event.setCanceled(true);
            blockedMessage(player);
        }
    }
}
