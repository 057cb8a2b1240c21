package dev.elsazo.ultima.rift;

import dev.elsazo.backpack.BackpackManager;
import dev.elsazo.core.MessageThrottle;
import dev.elsazo.core.TrackedCollections;
import dev.elsazo.core.WardGuard;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.data.ZoneState;
import dev.elsazo.network.BeamEffectPacket;
import dev.elsazo.stellar.forcefield.ModRegistry;
import dev.elsazo.ultima.ModItems;
import dev.elsazo.ultima.SoulLedger;
import dev.elsazo.ultima.UltimaItem;
import dev.elsazo.ultima.UltimaManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * Manages the rift dimension: a single room that belongs to whoever currently owns
 * the soul ledger, and the rifts through which players enter and leave it.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class RiftManager {

    private RiftManager() {
    }

    public static final ResourceKey<Level> RIFT_LEVEL_KEY = ResourceKey.create(
            Registries.DIMENSION, new ResourceLocation("elsazo", "rift"));

    /**
     * Interior width along X and Z. The shell sits one block outside it, at -1 and ROOM_SIZE.
     */
    public static final int ROOM_SIZE = 20;
    public static final int ROOM_MIN_X = 0;
    public static final int ROOM_MIN_Z = 0;
    public static final int FLOOR_Y = 64;
    /** Position in the front wall where the claim panel is set. */
    public static final BlockPos CORE_POS = new BlockPos(ROOM_MIN_X + 12, FLOOR_Y + 1, ROOM_MIN_Z - 1);

    public static final int PORTAL_TIMEOUT = 100;

    /** Ticks that titan mode lasts once granted. */
    public static final int TITAN_DURATION = 100;
    /**
     * Player UUID mapped to the overworld game time at which titan mode ends. Expired entries are
     * removed by onServerTick.
     */
    private static final Map<UUID, Long> TITAN_EXPIRY =
            TrackedCollections.registerMap(new HashMap<>());

    /**
     * In ticks: 2400 / 20 = 120 s. The end time is stored once in RiftData.cooldownUntil, so one
     * cooldown applies to every player.
     */
    public static long RIFT_COOLDOWN = 2400; // 2 min
    
    public static final int ROOM_LIFETIME = 100;

    /** Player NBT key holding the epoch the player entered the room with; a stale
     *  value sends them home. */
    public static final String EPOCH_NBT_KEY = "elsazo_rift_epoch";

    /**
     * Compares the dimension key only, so any position in the rift dimension counts.
     */
    public static boolean isInRift(Entity entity) {
        return entity.level().dimension().equals(RIFT_LEVEL_KEY);
    }

    /** The room's volume, walls excluded. The floor is included down to mid-block
     *  so that players standing on {@link #FLOOR_Y} count as inside. */
    public static boolean isInsideRoom(Vec3 pos) {
        // Bounds are inclusive, so a player touching the inner face of a wall, e.g. x = 20.0,
        // still counts as inside.
        return pos.x >= ROOM_MIN_X && pos.x <= ROOM_MIN_X + ROOM_SIZE
                && pos.z >= ROOM_MIN_Z && pos.z <= ROOM_MIN_Z + ROOM_SIZE
                && pos.y >= FLOOR_Y - 0.5 && pos.y <= FLOOR_Y + 20;
    }

    public static boolean isBlockInRoom(BlockPos pos) {
        // Half-open block range: X and Z 0..19 and Y 64..83, the same 20×20×20 interior that
        // clearRoom sweeps.
        return pos.getX() >= ROOM_MIN_X && pos.getX() < ROOM_MIN_X + ROOM_SIZE
                && pos.getZ() >= ROOM_MIN_Z && pos.getZ() < ROOM_MIN_Z + ROOM_SIZE
                && pos.getY() >= FLOOR_Y && pos.getY() < FLOOR_Y + 20;
    }

    public static Vec3 getSpawnPos() {
        // X 10.0 is the line between the two door columns (x 9 and 10), three blocks in from the
        // front wall.
        return new Vec3(ROOM_MIN_X + 10.0, FLOOR_Y, ROOM_MIN_Z + 3.0);
    }

    // ─── Room lifecycle ──────────────────────────────────────────────────────

    public static boolean isRiftStash(ItemStack stack) {
        // An empty stack never counts, which also ends the recursion through nested container
        // lists.
        if (stack.isEmpty()) return false;
        
        // check if item is in elsazo namespace
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.getItem());
        // Any item in the elsazo namespace counts, not only the soul item.
        if (key != null && key.getNamespace().equals("elsazo")) return true;
        
        CompoundTag tag = stack.getTag();
        if (tag == null) return false;
        
        // check inside BlockEntityTag (containers kept as items)
        CompoundTag blockEntityTag = tag.getCompound("BlockEntityTag");
        // getCompound and getList return empty values for missing keys, so stacks without
        // container data fall through to false.
        ListTag items = blockEntityTag.getList("Items", Tag.TAG_COMPOUND);
        if (containsRiftStash(items)) return true;
        
        // check root items list
        items = tag.getList("Items", Tag.TAG_COMPOUND);
        return containsRiftStash(items);
    }
    
    /**
     * Recurses through isRiftStash, so a rift item is found at any depth of nested containers.
     */
    private static boolean containsRiftStash(ListTag items) {
        for (Tag t : items) {
            ItemStack s = ItemStack.of((CompoundTag) t);
            if (isRiftStash(s)) return true;
        }
        return false;
    }

    /** Brings the room in line with the current epoch. Idempotent — it only does work when
     *  the built epoch and the current epoch differ. */
    @Nullable
    public static ServerLevel getRiftLevel(MinecraftServer server) {
        ServerLevel level = server.getLevel(RIFT_LEVEL_KEY);
        if (level == null) return null;
        RiftData data = RiftData.get(server);
        // The rebuild happens only when the epochs differ; builtEpoch is set afterwards so later
        // calls do nothing.
        if (data.builtEpoch != data.epoch) {
            // Clearing must come first: buildRoom only writes the shell and never touches the
            // interior.
            clearRoom(level);
            buildRoom(level);
            data.builtEpoch = data.epoch;
            data.setDirty();
            logRiftEvent(server, "room built for "
                    + (data.owner == null ? "nobody" : data.ownerName) + " (epoch " + data.epoch + ")");
        }
        return level;
    }

    /** Clears the room's interior to air and removes every non-player entity in and around it. */
    static void clearRoom(ServerLevel level) {
        // Load the chunks around the room before editing it.
        for (int cx = -1; cx <= 1; cx++) {
            // Loads chunks -1..1 on both axes. The room plus shell spans blocks -1..20, which lie
            // in chunks -1, 0 and 1.
            for (int cz = -1; cz <= 1; cz++) {
                level.getChunk(
                        (ROOM_MIN_X >> 4) + cx, (ROOM_MIN_Z >> 4) + cz);
            }
        }

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Top-down sweep of the room's interior.
        for (int y = FLOOR_Y + 19; y >= FLOOR_Y; y--) {
            for (int x = 0; x < ROOM_SIZE; x++) {
                for (int z = 0; z < ROOM_SIZE; z++) {
                    pos.set(ROOM_MIN_X + x, y, ROOM_MIN_Z + z);
                    if (level.getBlockState(pos).isAir()) continue;
                    // Empty containers so their contents are not dropped
                    if (level.getBlockEntity(pos) instanceof Container c) {
                        c.clearContent();
                    }
                    // The flags leave out UPDATE_NEIGHBORS, so neighbouring blocks are not
                    // notified while the interior is emptied.
                    level.setBlock(pos, Blocks.AIR.defaultBlockState(),
                            Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                }
            }
        }

        // Reaches one block past the interior on every side, so entities inside the shell are
        // removed too. Players are always kept.
        AABB bounds = new AABB(ROOM_MIN_X - 1, FLOOR_Y - 1, ROOM_MIN_Z - 1,
                ROOM_MIN_X + ROOM_SIZE + 1, FLOOR_Y + 21, ROOM_MIN_Z + ROOM_SIZE + 1);
        for (Entity entity : level.getEntities((Entity) null, bounds,
                e -> !(e instanceof Player))) {
            // discard removes the entity without death handling, so nothing is dropped.
            entity.discard();
        }
    }

    /** Builds the room's shell of forcefield panes, with the door blocks and the claim
     *  panel set into the front wall. */
    static void buildRoom(ServerLevel level) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockState pane = ModRegistry.PANE_BLOCK.get().defaultBlockState();
        BlockState access = ModItems.RIFT_BLOCK.get()
                .defaultBlockState();

        // Only the outer layer of the box is the shell.
        for (int x = ROOM_MIN_X - 1; x <= ROOM_MIN_X + ROOM_SIZE; x++) {
            for (int y = FLOOR_Y - 1; y <= FLOOR_Y + ROOM_SIZE; y++) {
                for (int z = ROOM_MIN_Z - 1; z <= ROOM_MIN_Z + ROOM_SIZE; z++) {
                    boolean shell = x == ROOM_MIN_X - 1 || x == ROOM_MIN_X + ROOM_SIZE
                            || y == FLOOR_Y - 1 || y == FLOOR_Y + ROOM_SIZE
                            || z == ROOM_MIN_Z - 1 || z == ROOM_MIN_Z + ROOM_SIZE;
                    if (!shell) continue;
                    pos.set(x, y, z);
                    // The doorway is 2 wide and 3 high in the front wall: x 9..10, y 64..66 at z
                    // -1.
                    boolean door = z == ROOM_MIN_Z - 1
                            && (x == ROOM_MIN_X + 9 || x == ROOM_MIN_X + 10) && y >= FLOOR_Y && y <= FLOOR_Y + 2;
                    BlockState target = door ? access
                            : pos.equals(CORE_POS)
                            ? ModItems.CLAIM_PANEL_BLOCK
                                    .get().defaultBlockState()
                            : pane;
                    // Unchanged blocks are skipped, so a rebuild over an intact shell sends no
                    // block updates.
                    if (!level.getBlockState(pos).equals(target)) {
                        level.setBlock(pos, target, Block.UPDATE_ALL);
                    }
                }
            }
        }
    }

    /** The ledger's current owner, or null while the ledger is inactive. */
    @Nullable
    private static UUID getChestOwner(SoulLedger ledger) {
        if (!ledger.active) return null;
        return ledger.getOwner();
    }

    public static void resetRift(MinecraftServer server, @Nullable UUID newOwner, String newName) {
        RiftData data = RiftData.get(server);

        // Send everyone still inside the room home before it changes hands.
        ServerLevel oldRoom = server.getLevel(RIFT_LEVEL_KEY);
        if (oldRoom != null) {
            // Copied because teleporting a player out changes the level's player list during the
            // loop.
            for (ServerPlayer straggler : new ArrayList<>(oldRoom.players())) {
                straggler.sendSystemMessage(
                        Component
                                .translatable("message.elsazo.rift.collapsed")
                                .withStyle(ChatFormatting.DARK_PURPLE));
                teleportToHome(straggler);
            }
        }

        // Taken before reset() replaces the owner, for the log line.
        String previous = data.owner == null ? "nobody" : data.ownerName;
        data.reset(newOwner, newName);

        // Rebuilds the room if the reset moved the epoch on.
        if (oldRoom != null) getRiftLevel(server);

        BackpackManager.relocateFromRift(server);

        logRiftEvent(server, "room of " + previous + " wiped; now "
                + (newOwner == null ? "nobody" : newName) + "'s");
    }

    public static void transferOwnership(MinecraftServer server, UUID from, UUID to) {
        RiftData data = RiftData.get(server);
        // Only moves ownership when `from` is the current owner; `from` must not be null. The
        // epoch is untouched, so the room and everyone in it stay.
        if (from.equals(data.owner)) {
           data.owner = to;
            data.setDirty();
        }
    }

    // ─── Ownership and occupancy ─────────────────────────────────────────────

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, at END.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        // Same clock as grantTitan and hasTitan, so expiry times compare directly.
        long now = server.overworld().getGameTime();
        
        // The iterator allows removing expired entries while walking the map. Offline players are
        // just dropped.
        Iterator<Map.Entry<UUID, Long>> titanIter = TITAN_EXPIRY.entrySet().iterator();
        while (titanIter.hasNext()) {
            Map.Entry<UUID, Long> e = titanIter.next();
            if (now >= e.getValue()) {
                titanIter.remove();
                ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
                if (p != null) {
                    sendRiftEffect(p, 0);
                    p.level().playSound(null, p.getX(), p.getY(), p.getZ(),
                            SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.6f, 0.5f);
                }
            }
        }
        
        // Ownership is checked once a second (every 20 ticks).
        if (now % 20 != 0) return;
        SoulLedger ledger = SoulLedger.load(server);
        RiftData data = RiftData.get(server);
        UUID chestOwner = getChestOwner(ledger);
        // An inactive ledger gives a null owner, so the room is reset to nobody.
        if (!Objects.equals(chestOwner, data.owner)) {
            // No owner gives an empty name. While held, the holder's name comes from the ledger;
            // otherwise it is looked up by UUID.
            String name = chestOwner == null ? ""
                    : ledger.where == SoulLedger.SoulLocation.INVENTORY ? ledger.holderName :
                    PlayerIdentity.displayName(server, chestOwner);
            resetRift(server, chestOwner, name);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Server side only, every 10 ticks per player, at END.
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player) || player.tickCount % 10 != 0) return;
        MinecraftServer server = player.server;
        RiftData data = RiftData.get(server);

        // Once the owner is alive and outside the rift, take the stashed soul back out
        // of the chest.
        if (data.stashPending && PlayerIdentity.getPlayerUuid(player).equals(data.owner) && !isInRift(player)
                && player.isAlive()) {
            SoulLedger ledger = SoulLedger.load(server);
            if (ledger.active && ledger.where == SoulLedger.SoulLocation.CHEST
                    && PlayerIdentity.getPlayerUuid(player).equals(ledger.chestOwner)) {
                UltimaManager.retrieveFromChest(player);
            }
            // Cleared even when the soul was not in the chest, so retrieval is tried at most once
            // per stash.
            data.stashPending = false;
            data.setDirty();
        }

        if (!isInRift(player)) return;

        // A wipe bumps the epoch; anyone stamped with an older one is sent home,
        // unless they are in creative mode.
        boolean stamped = player.getPersistentData().getCompound(
                Player.PERSISTED_NBT_TAG)
                .getInt(EPOCH_NBT_KEY) == data.epoch;
        if (!stamped && !player.isCreative()) {
            player.sendSystemMessage(
                    Component
                            .translatable("message.elsazo.rift.collapsed")
                            .withStyle(ChatFormatting.DARK_PURPLE));
            teleportToHome(player);
            return;
        }
        
        // Make sure the room is built, then keep the player inside it.
        getRiftLevel(server);
        // Spectators may leave the room's volume; everyone else is put back at the spawn.
        if (!isInsideRoom(player.position()) && !player.isSpectator()) {
            Vec3 spawn = getSpawnPos();
            player.teleportTo(player.serverLevel(), spawn.x, spawn.y, spawn.z, 0, 0);
        }
    }

    /** Whether the player may open a rift right now; tells them why not if they can't. */
    public static boolean canEnterRift(ServerPlayer player) {
        // Refuses without a message of its own.
        if (!WardGuard.canUseWardAbilities(player)) {
            return false;
        }
        if (isInRift(player)) {
            player.displayClientMessage(
                    Component
                            .translatable("message.elsazo.rift.not_here")
                            .withStyle(ChatFormatting.GRAY),
                    true);
            return false;
        }
        // Opening a rift requires a soul chest.
        if (!SoulLedger.load(player.server).chests.containsKey(PlayerIdentity.getPlayerUuid(player))) {
            player.displayClientMessage(
                    Component
                            .translatable("message.elsazo.rift.no_chest")
                            .withStyle(ChatFormatting.DARK_PURPLE),
                    true);
            return false;
        }
        RiftData data = RiftData.get(player.server);
        // The cooldown is shared, so it also blocks players who never opened a rift.
        long left = data.cooldownUntil - player.server.overworld().getGameTime();
        if (left > 0) {
            player.displayClientMessage(
                    Component.translatable("message.elsazo.rift.cooldown",
                            (left + 19) / 20).withStyle(ChatFormatting.GRAY),
                    true);
            return false;
        }
        return true;
    }

    /** Grants titan mode for {@link #TITAN_DURATION} ticks. */
    public static void grantTitan(ServerPlayer player) {
        // Granting again replaces the expiry instead of extending it.
        TITAN_EXPIRY.put(player.getUUID(), player.server.overworld().getGameTime() + TITAN_DURATION);
        sendRiftEffect(player, TITAN_DURATION);
        player.displayClientMessage(
                Component
                        .translatable("message.elsazo.rift.titan")
                        .withStyle(ChatFormatting.LIGHT_PURPLE),
                true);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), 
                SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.0f, 0.6f);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), 
                SoundEvents.GUARDIAN_ATTACK, SoundSource.PLAYERS, 1.0f, 0.4f);
    }

    public static boolean hasTitan(Player player) {
        Long expiry = TITAN_EXPIRY.get(player.getUUID());
        // Always false on the client, where m_20194_() is null. An expired entry still in the map
        // reads as false.
        return expiry != null && player.m_20194_() != null && player.m_20194_().overworld().getGameTime() < expiry;
    }
    
    private static void sendRiftEffect(ServerPlayer player, int duration) {
        Vec3 pos = player.position();
        // effect type 4
        BeamEffectPacket.broadcast(player.serverLevel(), pos, pos, 128,
                new BeamEffectPacket(4,
                pos.x, pos.y, pos.z, 0, 0, 0, player.getId(), duration));
    }

    // ─── Opening and entering ────────────────────────────────────────────────

    public static void openRift(ServerPlayer player) {
        // Requires active titan mode, a genuine item in the main hand in sword mode, and a player
        // outside the rift.
        if (!hasTitan(player)) return;
        if (!UltimaManager.isGenuineHeld(player, player.getMainHandItem())
                || UltimaItem.getMode(player.getMainHandItem()) != UltimaItem.Mode.SWORD) return;
        if (isInRift(player)) return;
        
        // Consume the mode
        TITAN_EXPIRY.remove(player.getUUID());
        sendRiftEffect(player, 0);

        if (!canEnterRift(player)) return;
        RiftData data = RiftData.get(player.server);
        // The cooldown starts here, before the rift entity exists.
        data.cooldownUntil = player.server.overworld().getGameTime() + RIFT_COOLDOWN;
        data.setDirty();

        // Spawn the rift a little ahead of the player, in their horizontal facing.
        Vec3 forward = player.getLookAngle().multiply(1, 0, 1);
        // Looking straight up or down leaves almost no horizontal direction, so +Z is used.
        if (forward.lengthSqr() < 1.0E-4) forward = new Vec3(0, 0, 1);
        else forward = forward.normalize();
        Vec3 spawn = player.position().add(forward.scale(2.4));
        RiftEntity rift = new RiftEntity(ModItems.RIFT_ENTITY.get(), player.level());
        rift.moveTo(spawn.x, player.getY(), spawn.z, player.getYRot(), 0);
        player.level().addFreshEntity(rift);
        player.level().playSound(null, spawn.x, spawn.y, spawn.z,
                SoundEvents.WITHER_SPAWN, SoundSource.PLAYERS, 1.0f, 0.6f);
        player.level().playSound(null, spawn.x, spawn.y, spawn.z,
                SoundEvents.ENDERMAN_SCREAM, SoundSource.PLAYERS, 0.8f, 0.4f);
        logRiftEvent(player.server, player.getGameProfile().getName() + " opened a rift at "
                + BlockPos.containing(spawn).toShortString());
    }

    public static void enterRift(ServerPlayer player, RiftEntity rift) {
        MinecraftServer server = player.server;
        RiftData data = RiftData.get(server);
        UUID id = PlayerIdentity.getPlayerUuid(player);
        boolean owner = id.equals(data.owner);
        // A refusal pushes the player back from the rift and does not teleport them.
        if (!data.mayEnter(id)) {
            denyEntry(player, rift, "message.elsazo.rift.denied");
            return;
        }

        // The owner can only enter while they have a soul chest.
        if (owner && !SoulLedger.load(server).chests.containsKey(id)) {
            denyEntry(player, rift, "message.elsazo.rift.no_chest");
            return;
        }

        // Builds or rebuilds the room before anyone is teleported into it.
        ServerLevel level = getRiftLevel(server);
        if (level == null) {
            denyEntry(player, rift, "message.elsazo.rift.missing");
            return;
        }

        // The owner carrying the soul stores it in the soul chest on entry; it is taken
        // back out once they are outside the rift again.
        if (owner) {
            SoulLedger ledger = SoulLedger.load(server);
            if (ledger.active
                    && ledger.where == SoulLedger.SoulLocation.INVENTORY
                    && id.equals(ledger.holder)) {
                if (UltimaManager.storeInSoulChest(player)) {
                    // Set only when storing succeeded; onPlayerTick takes the soul back out of the
                    // chest later.
                    data.stashPending = true;
                    player.displayClientMessage(
                            Component
                                    .translatable("message.elsazo.rift.stashed")
                                    .withStyle(ChatFormatting.DARK_PURPLE),
                            false);
                }
            }
        } else {
            // Anyone else entering becomes the room's occupant.
            data.getOrCreateRow(id, PlayerIdentity.displayName(server, id));
        }

        // The rift's position is recorded, not the player's, so returnFromRift lands at the rift.
        data.returnPoints.put(player.getUUID(),
                new RiftData.ReturnPoint(
                        rift.level().dimension(), rift.getX(), rift.getY(), rift.getZ(), player.getYRot()));
        data.setDirty();

        // getCompound hands back a fresh tag when the key is absent, so the tag is put back
        // explicitly below.
        CompoundTag persisted = player.getPersistentData()
                .getCompound(Player.PERSISTED_NBT_TAG);
        // Stamping the current epoch keeps onPlayerTick from sending the player home.
        persisted.putInt(EPOCH_NBT_KEY, data.epoch);
        player.getPersistentData().put(Player.PERSISTED_NBT_TAG,
                persisted);

        Vec3 spawn = getSpawnPos();
        player.teleportTo(level, spawn.x, spawn.y, spawn.z, 0, 0);
        // Resets the fall distance so landing after the teleport does not cause fall damage.
        player.fallDistance = 0;
        level.playSound(null, spawn.x, spawn.y, spawn.z,
                SoundEvents.PORTAL_TRAVEL, SoundSource.PLAYERS, 0.25f, 0.5f);

        if (data.pvp) {
            player.sendSystemMessage(
                    Component
                            .translatable("message.elsazo.rift.pvp_on")
                            .withStyle(ChatFormatting.RED));
        }
    }

    /** Pushes the player away from the rift and tells them why they were refused. */
    private static void denyEntry(ServerPlayer player, RiftEntity rift, String reason) {
        // Horizontal push away from the rift. If the player stands on its centre, they are pushed
        // opposite their look direction.
        Vec3 away = player.position().subtract(rift.position()).multiply(1, 0, 1);
        away = away.lengthSqr() < 1.0E-4 ? player.getLookAngle().scale(-1) : away.normalize();
        player.setDeltaMovement(away.x * 1.2, 0.35, away.z * 1.2);
        // Makes the server send the new velocity to the client.
        player.hurtMarked = true;
        player.displayClientMessage(Component.translatable(reason).withStyle(ChatFormatting.DARK_PURPLE), true);
    }

    // ─── Leaving ─────────────────────────────────────────────────────────────

    /** Server tick at which each player last returned from the rift. */
    private static final Map<UUID, Integer> EXIT_TIMESTAMPS =
            TrackedCollections.registerMap(new ConcurrentHashMap<>());

    /** Ticks after returning during which {@link #isOnExitCooldown} holds. */
    private static final int EXIT_COOLDOWN = 60;

    public static boolean isOnExitCooldown(ServerPlayer player) {
        Integer stamped = EXIT_TIMESTAMPS.get(player.getUUID());
        if (stamped == null) return false;
        // Holds through 60 ticks after the stamp: stamped at 1000, true at 1060 and false from
        // 1061. Expired entries are removed here, on read.
        if (player.server.getTickCount() - stamped > EXIT_COOLDOWN) {
            EXIT_TIMESTAMPS.remove(player.getUUID());
            return false;
        }
        return true;
    }

    public static void returnFromRift(ServerPlayer player) {
        // Stamped first, so the exit cooldown also applies when the player is sent home instead.
        EXIT_TIMESTAMPS.put(player.getUUID(), player.server.getTickCount());
        RiftData data = RiftData.get(player.server);
        // The return point is consumed, so it is used once.
        RiftData.ReturnPoint point = data.returnPoints.remove(player.getUUID());
        data.setDirty();
        // No return point, or its dimension is not loaded: the player is sent home.
        if (point == null || player.server.getLevel(point.dimension()) == null) {
            teleportToHome(player);
            return;
        }
        ServerLevel level = player.server.getLevel(point.dimension());
        player.teleportTo(level, point.x(), point.y(), point.z(), point.yaw(), 0);
        player.fallDistance = 0;
        level.playSound(null, point.x(), point.y(), point.z(),
                SoundEvents.PORTAL_TRAVEL, SoundSource.PLAYERS, 0.25f, 0.7f);
    }

    /** Sends a player out of the rift: either home, or back to where they entered,
     *  depending on the rift's settings. */
    public static void exileFromRift(ServerPlayer player) {
        RiftData data = RiftData.get(player.server);
        player.sendSystemMessage(
                Component
                        .translatable("message.elsazo.rift.exiled")
                        .withStyle(ChatFormatting.RED));
        // Eject mode drops the return point and sends the player home without the exit cooldown.
        // Otherwise returnFromRift stamps it.
        if (data.exileToBase) {
            data.returnPoints.remove(player.getUUID());
            data.setDirty();
            teleportToHome(player);
        } else {
            returnFromRift(player);
        }
        logRiftEvent(player.server, player.getGameProfile().getName() + " exiled");
    }

    /** Sends the player to their zone, or to the world spawn if they have none. */
    public static void teleportToHome(ServerPlayer player) {
        MinecraftServer server = player.server;
        UUID id = PlayerIdentity.getPlayerUuid(player);
        ZoneState zone = ZoneManager.get(server).getZone(id);
        BlockPos spawn;
        ServerLevel level;
        // The zone is used only while its dimension is loaded.
        if (zone != null && server.getLevel(zone.dimension) != null) {
            level = server.getLevel(zone.dimension);
            // Look for free space above the zone's position.
            spawn = findSafeSpot(level, zone.pos.above());
        } else {
            level = server.overworld();
            spawn = level.getSharedSpawnPos();
            spawn = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spawn);
        }
        // +0.5 centres the player on the block.
        player.teleportTo(level, spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5,
                player.getYRot(), 0);
        player.fallDistance = 0;
    }

    private static BlockPos findSafeSpot(ServerLevel level, BlockPos start) {
        BlockPos pos = start;
        // Checks at most 64 blocks up and stops two below the build limit, so pos.above() stays in
        // range. Two stacked air blocks fit a player.
        for (int i = 0; i < 64 && pos.getY() < level.getMaxBuildHeight() - 2; i++, pos = pos.above()) {
            if (level.getBlockState(pos).isAir() && level.getBlockState(pos.above()).isAir()) {
                return pos;
            }
        }
        // With no gap found, falls back to the top of the start column.
        return level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                start);
    }

    /** Moves rift items out of any open container other than the player's own inventory,
     *  back into the inventory or dropped if it is full. */
    static void ejectStashItems(ServerPlayer player) {
        // With only their own inventory open there is nothing to eject.
        if (player.containerMenu == player.inventoryMenu) return;
        int evicted = 0;
        for (Slot slot : player.containerMenu.slots) {
            // The player's own inventory slots in the menu are left alone.
            if (slot.container == player.getInventory()) continue;
            ItemStack s = slot.getItem();
            if (isRiftStash(s)) {
                // Copied before the slot is emptied, so the item survives the clear.
                ItemStack taken = s.copy();
                slot.set(ItemStack.EMPTY);
                if (!player.getInventory().add(taken)) player.drop(taken, false);
                evicted = 1;
            }
        }
        if (evicted != 0) {
            // Syncs the emptied slots to the client.
            player.containerMenu.broadcastChanges();
            MessageThrottle.sendError(player, Component.translatable("message.elsazo.rift.no_storing"));
        }
    }

    private static void logRiftEvent(MinecraftServer server, String message) {
        ZoneManager.get(server).log("rift: " + message);
    }

    static List<ServerPlayer> listRiftPlayers(MinecraftServer server) {
        ServerLevel level = server.getLevel(RIFT_LEVEL_KEY);
        // Returns a copy, so callers can teleport players while iterating. Empty when the
        // dimension is not loaded.
        return level == null ? List.of() : new ArrayList<>(level.players());
    }
}
