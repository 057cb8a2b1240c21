/*
 * Server-ticked block entity for a zone core. It holds an owner UUID, a 64-slot fuel store and a
 * 5-slot module store. On each tick it looks up the owner's zone through ZoneManager, burns one
 * fuel item whenever the zone's log timer comes due, and starts, clears or ends a starvation
 * countdown when fuel runs out. Every 20 ticks it rebuilds a CoreStatus snapshot and sends it to
 * the owner when they are within 48 blocks in the same level. Its chunk is force-loaded while it
 * ticks on the server with an owner, and released on removal.
 */
package dev.elsazo.core;

import java.util.UUID;

import dev.elsazo.CommonConfig;
import dev.elsazo.advancement.AdvancementTriggers;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.data.ZoneState;
import dev.elsazo.network.BlockDataPacket;
import dev.elsazo.network.NetworkHandler;
import dev.elsazo.projecte.EmcKnowledgeManager;
import dev.elsazo.registry.BlockEntityRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CoreBlockEntity extends BlockEntity implements MenuProvider {
    public static final int FUEL_CAPACITY = 64;
    public static final int MODULE_SLOTS = 5;
    public static final int SLOT_INDEX_0 = 0;
    public static final int SLOT_INDEX_1 = 1;
    public static final int SLOT_INDEX_2 = 2;
    public static final int SLOT_INDEX_3 = 3;
    public static final int SLOT_INDEX_4 = 4;
    /**
     * Items in the elsazo:core_fuel tag are the only ones counted by countFuel, burned by
     * consumeFuel, or accepted through the hopper-facing handler.
     */
    public static final TagKey<Item> FUEL_TAG =
            ItemTags.create(ResourceLocation.fromNamespaceAndPath("elsazo", "core_fuel"));

    /**
     * Null until setOwner or a saved Owner tag sets it; while null, tick returns at once, so an
     * unowned core does nothing.
     */
    @Nullable
    private UUID owner;
    /**
     * Every content change marks the block entity as changed so the stacks are saved with the
     * chunk; the handler itself accepts any item, and only the fuel tag decides what counts.
     */
    private final ItemStackHandler fuelHandler = new ItemStackHandler(FUEL_CAPACITY) {
        @Override
        protected void onContentsChanged(int slot) {
            m_6596_();
        }
    };
    /**
     * Read slot by slot through getModuleTier, with the same save-on-change hook as the fuel
     * store.
     */
    private final ItemStackHandler moduleHandler = new ItemStackHandler(MODULE_SLOTS) {
        @Override
        protected void onContentsChanged(int slot) {
            m_6596_();
        }
    };
    /**
     * Not saved, so after a reload it starts false and the next server tick requests the ticket
     * again; it also stays false, and is retried every tick, until ForgeChunkManager reports
     * success.
     */
    private boolean chunkForced;

    /**
     * One wrapper instance is handed out for every side, and invalidateCaps invalidates it when
     * the block entity goes away.
     */
    private final LazyOptional<IItemHandler> fuelCapability =
            LazyOptional.of(() -> new FuelOnlyItemHandler(fuelHandler));

    /**
     * Rebuilt by syncStatus on the server and overwritten by loadStatus from received NBT.
     */
    public final CoreStatus status = new CoreStatus();
    /**
     * These three remember the last snapshot sent so syncStatus can skip identical resends;
     * lastPlayer is cleared whenever the owner is out of range, so coming back into range triggers
     * an immediate send.
     */
    private String lastStatusText = "";
    @Nullable
    private UUID lastPlayer;
    private long lastSyncTime;
    /** Distance within which the owner receives status updates. */
    public static final double SYNC_RANGE = 48.0;

    public CoreBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityRegistry.coreBlockEntity.get(), pos, state);
    }

    @Nullable
    public UUID getOwner() {
        return owner;
    }

    public void setOwner(UUID owner) {
        this.owner = owner;
        m_6596_();
    }

    /**
     * False for an unowned core; otherwise compares the stored UUID with the id PlayerIdentity
     * resolves for the player.
     */
    public boolean isOwnedBy(Player player) {
        return owner != null && owner.equals(PlayerIdentity.getPlayerUuid(player));
    }

    public ItemStackHandler getFuelHandler() {
        return fuelHandler;
    }

    public ItemStackHandler getModuleHandler() {
        return moduleHandler;
    }

    /**
     * Delegates to ModuleItem.tierOf on whatever sits in the slot, so the slot must lie between 0
     * and MODULE_SLOTS - 1.
     */
    public int getModuleTier(int slot) {
        return ModuleItem.tierOf(moduleHandler.getStackInSlot(slot));
    }

    /**
     * Sums stack sizes across all fuel slots, skipping empty stacks and any untagged item placed
     * directly through getFuelHandler; e.g. stacks of 64 and 10 tagged logs give 74.
     */
    public int countFuel() {
        int total = 0;
        for (int i = 0; i < fuelHandler.getSlots(); i++) {
            ItemStack stack = fuelHandler.getStackInSlot(i);
            if (!stack.m_41619_() && stack.m_204117_(FUEL_TAG)) {
                total += stack.m_41613_();
            }
        }
        return total;
    }

    /**
     * Takes one item from the first slot in index order that holds tagged fuel and reports whether
     * it found one; a stack that drops to zero is replaced by the empty stack, and false means the
     * store has run dry.
     */
    private boolean consumeFuel() {
        for (int i = 0; i < fuelHandler.getSlots(); i++) {
            ItemStack stack = fuelHandler.getStackInSlot(i);
            if (!stack.m_41619_() && stack.m_204117_(FUEL_TAG)) {
                stack.m_41774_(1);
                fuelHandler.setStackInSlot(i, stack.m_41619_() ? ItemStack.f_41583_ : stack);
                m_6596_();
                return true;
            }
        }
        return false;
    }

    @Override
    @NotNull
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> cap, @Nullable Direction side) {
        // The item handler is exposed only while hopperInput is on; otherwise the request falls
        // through to the parent and automation cannot reach the fuel store.
        if (cap == ForgeCapabilities.ITEM_HANDLER && CommonConfig.hopperInput.get()) {
            return fuelCapability.cast();
        }
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        fuelCapability.invalidate();
    }

    /**
     * Acts only on the server for an owned core, and only when the owner's zone is registered at
     * exactly this position, so another core of the same owner elsewhere just holds its chunk.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, CoreBlockEntity be) {
        if (!(level instanceof ServerLevel serverLevel) || be.owner == null) {
            return;
        }
        be.forceLoadChunk(serverLevel);
        ZoneManager manager = ZoneManager.get(serverLevel.m_7654_());
        ZoneState zone = manager.getZone(be.owner);
        if (zone == null || !zone.pos.equals(pos)) {
            return;
        }
        long now = manager.now();
        // When the log timer is due, burning fuel pushes it ticksPerLog ahead and ends starvation,
        // while a first miss opens a grace window and a miss after that window hands the zone to
        // handleStarvation. Since nextLogAt is not advanced while starving, the check repeats
        // every tick. E.g. with a 6000-tick grace and fuel gone at tick 1000, starveAt becomes
        // 7000, and the first check at or after 7000 ends the tick in handleStarvation.
        if (now >= zone.nextLogAt) {
            if (be.consumeFuel()) {
                zone.nextLogAt = now + CommonConfig.ticksPerLog();
                if (zone.isStarving()) {
                    zone.starveAt = 0L;
                    CoreActions.sendToPlayer(serverLevel.m_7654_(), zone.ownerId,
                            Component.m_237115_("message.elsazo.core.fed"));
                    serverLevel.m_5594_(null, pos, SoundEvents.f_11739_, SoundSource.BLOCKS, 1.0f, 1.0f);
                }
                // Marks the zone data dirty so the new timers are saved.
                manager.m_77762_();
            } else if (!zone.isStarving()) {
                zone.starveAt = now + CommonConfig.starvationGraceTicks.get();
                manager.m_77762_();
                CoreActions.sendToPlayer(serverLevel.m_7654_(), zone.ownerId,
                        Component.m_237110_("message.elsazo.core.starving",
                                CoreActions.formatDuration(CommonConfig.starvationGraceTicks.get())));
            } else if (now >= zone.starveAt) {
                CoreActions.handleStarvation(serverLevel.m_7654_(), zone);
                return;
            }
        }
        // While starving, alarms repeat no more often than alarmIntervalTicks, measured from
        // lastAlarmAt.
        if (zone.isStarving() && now - zone.lastAlarmAt >= CommonConfig.alarmIntervalTicks.get()) {
            zone.lastAlarmAt = now;
            CoreActions.alertNearbyPlayers(serverLevel, zone);
        }
        // Runs on manager clock ticks divisible by 20, i.e. once per 20 ticks.
        if (now % 20L == 0L) {
            // Any stored fuel, not only burned fuel, triggers the feed_core grant for an online
            // owner, and this repeats on every pass while fuel remains.
            if (be.countFuel() > 0) {
                ServerPlayer ownerPlayer = PlayerIdentity.findPlayer(serverLevel.m_7654_(), zone.ownerId);
                if (ownerPlayer != null) {
                    AdvancementTriggers.grantAdvancement(ownerPlayer, "feed_core");
                }
            }
            be.syncStatus(serverLevel, manager, zone, now);
        }
    }

    /**
     * Fills every CoreStatus field from the zone and helper classes, turning remaining ticks into
     * text with formatDuration. It then sends the snapshot only to the owner, and only when they
     * are online, in this level and near the block.
     */
    private void syncStatus(ServerLevel serverLevel, ZoneManager manager, ZoneState zone, long now) {
        status.enabled = zone.hologram;
        status.emcValue = EmcKnowledgeManager.getEmcOf(serverLevel.m_7654_(), zone.ownerId).toString();
        status.logCount = countFuel();
        status.nextText = CoreActions.formatDuration(zone.nextLogAt - now);
        status.starving = zone.isStarving();
        // Blank whenever the zone is not starving, so describe stays stable between passes.
        status.starveText = status.starving ? CoreActions.formatDuration(zone.starveAt - now) : "";
        status.zone = zone.zoneSize;
        status.warningTime = zone.wardTier;
        status.warningHp = zone.wardHp;
        // Computed only when wardTier is positive, otherwise 0.
        status.warningMax = zone.wardTier > 0 ? WardGuard.getMaxIntegrity(serverLevel.m_7654_(), zone) : 0L;
        status.breached = WardGuard.isCoolingDown(zone, now);
        status.breachText = status.breached ? CoreActions.formatDuration(zone.wardBreachedUntil - now) : "";
        status.interval = zone.alarmTier > 0 ? AlarmTracker.countAlertedPlayers(zone.ownerId) : 0;
        // Clamped to Integer.MAX_VALUE before narrowing so a large step cannot wrap to a negative
        // int.
        status.regenRate = (int)Math.min(Integer.MAX_VALUE, WardGuard.getRegenStep(serverLevel.m_7654_(), zone, now));
        // Empty when the newbie shield is inactive; otherwise the remaining time, prefixed with
        // '!' when newbieOff is set.
        status.newbieText = !NewbieShields.isNewbieActive(zone, now) ? "" :
                ((zone.newbieOff ? "!" : "") + CoreActions.formatDuration(zone.newbieUntil - now));
        String statusText = status.describe();
        ServerPlayer viewer = PlayerIdentity.findPlayer(serverLevel.m_7654_(), zone.ownerId);
        // Squared distance to the block centre (+0.5 on each axis) against 48 squared, 2304, so no
        // square root is taken.
        boolean close = viewer != null && viewer.m_9236_() == serverLevel
                && viewer.m_20275_(f_58858_.m_123341_() + 0.5, f_58858_.m_123342_() + 0.5, f_58858_.m_123343_() + 0.5) <= 48.0 * 48.0;
        if (!close) {
            lastPlayer = null;
            return;
        }
        // Resend when the status changed, the viewer changed, or every 100 ticks.
        if (!statusText.equals(lastStatusText) || !viewer.m_20148_().equals(lastPlayer) || now - lastSyncTime >= 100L) {
            // The markers are updated before sending so the next pass compares against this
            // snapshot.
            lastStatusText = statusText;
            lastPlayer = viewer.m_20148_();
            lastSyncTime = now;
            CompoundTag statusNbt = new CompoundTag();
            status.writeTo(statusNbt);
            // Goes over the mod channel to that one player as a BlockDataPacket carrying this
            // position and the status NBT.
            NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer), new BlockDataPacket(f_58858_, statusNbt));
        }
    }

    public void loadStatus(CompoundTag nbt) {
        status.readFrom(nbt);
    }

    /**
     * Chunk coordinates are block coordinates shifted right by 4 (x 37 → 2, x -1 → -1); the ticket
     * is owned by this block position under the elsazo id, and the last two flags add it and make
     * the chunk tick.
     */
    private void forceLoadChunk(ServerLevel serverLevel) {
        if (!chunkForced) {
            chunkForced = ForgeChunkManager.forceChunk(serverLevel, "elsazo", f_58858_,
                    f_58858_.m_123341_() >> 4, f_58858_.m_123343_() >> 4, true, true);
        }
    }

    /**
     * Removes the same ticket with the add flag false; on a non-server level it does nothing and
     * leaves chunkForced unchanged.
     */
    public void releaseChunk() {
        if (f_58857_ instanceof ServerLevel serverLevel) {
            ForgeChunkManager.forceChunk(serverLevel, "elsazo", f_58858_,
                    f_58858_.m_123341_() >> 4, f_58858_.m_123343_() >> 4, false, true);
            chunkForced = false;
        }
    }

    @Override
    public void m_7651_() {
        // Releases the chunk ticket before the usual removal handling.
        releaseChunk();
        super.m_7651_();
    }

    @NotNull
    public Component m_5446_() {
        return Component.m_237115_("container.elsazo.core");
    }

    @Nullable
    public AbstractContainerMenu m_7208_(int containerId, @NotNull Inventory playerInventory, @NotNull Player player) {
        return ShieldModuleMenu.fromCore(containerId, playerInventory, this);
    }

    /**
     * Owner is written only when set; both handlers are saved under Storage and Modules, the keys
     * the load method below reads back.
     */
    @Override
    protected void m_183515_(@NotNull CompoundTag nbt) {
        super.m_183515_(nbt);
        if (owner != null) {
            nbt.m_128362_("Owner", owner);
        }
        nbt.m_128365_("Storage", fuelHandler.serializeNBT());
        nbt.m_128365_("Modules", moduleHandler.serializeNBT());
    }

    @Override
    public void m_142466_(@NotNull CompoundTag nbt) {
        super.m_142466_(nbt);
        // Absent keys leave current values untouched, so a tag without Owner keeps any owner
        // already set.
        if (nbt.m_128403_("Owner")) {
            this.owner = nbt.m_128342_("Owner");
        }
        if (nbt.m_128441_("Storage")) {
            fuelHandler.deserializeNBT(nbt.m_128469_("Storage"));
        }
        if (nbt.m_128441_("Modules")) {
            moduleHandler.deserializeNBT(nbt.m_128469_("Modules"));
            // Saved data with fewer module slots is grown, keeping the existing stacks.
            if (moduleHandler.getSlots() < MODULE_SLOTS) {
                // deserializeNBT resizes the handler to the saved size, and growing it discards
                // the contents, so stacks are copied out first and written back to the low slots;
                // e.g. three saved modules land in slots 0 to 2, with 3 and 4 empty.
                ItemStack[] saved = new ItemStack[moduleHandler.getSlots()];
                for (int i = 0; i < saved.length; i++) {
                    saved[i] = moduleHandler.getStackInSlot(i);
                }
                moduleHandler.setSize(MODULE_SLOTS);
                for (int i = 0; i < saved.length; i++) {
                    moduleHandler.setStackInSlot(i, saved[i]);
                }
            }
        }
    }

    @NotNull
    public CompoundTag m_5995_() {
        // Only the owner goes into the client update tag; fuel, modules and status do not travel
        // this way.
        CompoundTag tag = new CompoundTag();
        if (owner != null) {
            tag.m_128362_("Owner", owner);
        }
        return tag;
    }

    public ClientboundBlockEntityDataPacket createUpdatePacket() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public void onDataPacket(@NotNull Connection net, @NotNull ClientboundBlockEntityDataPacket packet) {
        // Applies the tag through the same load method, so with only Owner present just the owner
        // changes.
        CompoundTag tag = packet.m_131708_();
        if (tag != null) {
            m_142466_(tag);
        }
    }

    @Override
    public Packet m_58483_() {
        return createUpdatePacket();
    }

    /**
     * Flat snapshot of a core's display values. describe joins all fields with '|' as a change
     * key, and writeTo and readFrom must use matching short keys and types. A tag missing a key
     * reads back as false, 0 or an empty string, not the initial value here (enabled starts true).
     */
    public static final class CoreStatus {
        public boolean enabled = true;
        public String emcValue = "0";
        public int logCount;
        public String nextText = "";
        public boolean starving;
        public String starveText = "";
        public int zone;
        public int warningTime;
        public long warningHp;
        public long warningMax;
        public boolean breached;
        public String breachText = "";
        public int interval;
        public int regenRate;
        public String newbieText = "";

        String describe() {
            return enabled + "|" + emcValue + "|" + logCount + "|" + nextText + "|" + starving + "|" + starveText + "|"
                    + zone + "|" + warningTime + "|" + warningHp + "|" + warningMax + "|" + breached + "|" + breachText
                    + "|" + interval + "|" + regenRate + "|" + newbieText;
        }

        void writeTo(CompoundTag nbt) {
            nbt.m_128379_("on", enabled);
            nbt.m_128359_("emc", emcValue);
            nbt.m_128405_("logs", logCount);
            nbt.m_128359_("next", nextText);
            nbt.m_128379_("starving", starving);
            nbt.m_128359_("starve", starveText);
            nbt.m_128405_("zone", zone);
            nbt.m_128405_("wt", warningTime);
            nbt.m_128356_("whp", warningHp);
            nbt.m_128356_("wmax", warningMax);
            nbt.m_128379_("breached", breached);
            nbt.m_128359_("breach", breachText);
            nbt.m_128405_("intr", interval);
            nbt.m_128405_("regen", regenRate);
            nbt.m_128359_("newbie", newbieText);
        }

        void readFrom(CompoundTag nbt) {
            enabled = nbt.m_128471_("on");
            emcValue = nbt.m_128461_("emc");
            logCount = nbt.m_128451_("logs");
            nextText = nbt.m_128461_("next");
            starving = nbt.m_128471_("starving");
            starveText = nbt.m_128461_("starve");
            zone = nbt.m_128451_("zone");
            warningTime = nbt.m_128451_("wt");
            warningHp = nbt.m_128454_("whp");
            warningMax = nbt.m_128454_("wmax");
            breached = nbt.m_128471_("breached");
            breachText = nbt.m_128461_("breach");
            interval = nbt.m_128451_("intr");
            regenRate = nbt.m_128451_("regen");
            newbieText = nbt.m_128461_("newbie");
        }
    }

    /**
     * Automation view over the fuel store: inserts pass only for fuel-tagged items while
     * hopperInput is on, and extraction always yields the empty stack, so fuel can be fed in but
     * never pulled out.
     */
    private static final class FuelOnlyItemHandler implements IItemHandler {
        private final ItemStackHandler delegate;

        FuelOnlyItemHandler(ItemStackHandler delegate) {
            this.delegate = delegate;
        }

        @Override
        public int getSlots() {
            return delegate.getSlots();
        }

        @Override
        @NotNull
        public ItemStack getStackInSlot(int slot) {
            return delegate.getStackInSlot(slot);
        }

        @Override
        @NotNull
        public ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) {
            // A rejected stack is returned whole, which callers read as nothing inserted.
            return isItemValid(slot, stack) ? delegate.insertItem(slot, stack, simulate) : stack;
        }

        @Override
        @NotNull
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return ItemStack.f_41583_;
        }

        @Override
        public int getSlotLimit(int slot) {
            return delegate.getSlotLimit(slot);
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            // Reads the config on every call, so turning hopperInput off also blocks inserts
            // through a handler obtained earlier.
            return CommonConfig.hopperInput.get() && stack.m_204117_(FUEL_TAG);
        }
    }
}
