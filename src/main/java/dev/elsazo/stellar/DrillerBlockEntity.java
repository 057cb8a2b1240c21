/*
 * Runs a driller machine on the server tick. Signed contracts in the single input slot are emptied
 * into an arbitrary-precision EMC pool. Each completed cycle of TICKS_PER_MINUTE counter steps
 * subtracts the tier's cost and may push output items. tick works in a fixed order: refresh the
 * guild speed multiplier, replay missed ticks through catchUp, absorb input, check the two upgrade
 * transitions, then advance the cycle counter. Upgrades replace the block state and copy this
 * entity's saved tag into the new entity, so pool, inventories and counters survive the swap.
 * DrillerItemHandler exposes both handlers to automation as one combined slot list.
 */
package dev.elsazo.stellar;

import java.math.BigInteger;

import dev.elsazo.CommonConfig;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.guild.GuildFeatures;
import dev.elsazo.registry.BlockEntityRegistry;
import dev.elsazo.registry.BlockRegistry;
import dev.elsazo.registry.ItemRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Driller block entity. Signed contracts placed in the input slot are absorbed
 * into an EMC pool; every {@link #TICKS_PER_MINUTE} ticks of running the
 * driller burns the configured cost from the pool and produces output items.
 * Once the pool reaches the configured threshold the block becomes the
 * Celestium Driller; enough Celestium ingots in the input slot turn that into
 * the Astral Driller.
 */
public class DrillerBlockEntity extends BlockEntity implements MenuProvider {
    /**
     * Output slots in use: isCelestium blocks get 5, others 2. outputHandler always holds 5, so
     * for a Stellarite driller production, automation and the menu never reach slots 2 to 4.
     */
    public static final int CELESTIUM_OUTPUT_SLOTS = 5;
    public static final int STELLARITE_OUTPUT_SLOTS = 2;

    // Ticks per production cycle.
    public static final int TICKS_PER_MINUTE = 1_200;

    /**
     * Single input slot. It accepts signed contracts at any tier, and Celestium ingots only while
     * the block is tier 1. Its slot limit equals the astralIngots config, the same count the
     * tier-2 upgrade takes from the stack.
     */
    final ItemStackHandler inputHandler = new ItemStackHandler(1) {
        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            return CelestiumContract.isSignedContract(stack)
                    || (getTier() == 1 && stack.m_150930_(ItemRegistry.celestiumIngot.get()));
        }

        @Override
        public int getSlotLimit(int slot) {
            return CommonConfig.astralIngots.get();
        }

        @Override
        protected void onContentsChanged(int slot) {
            m_6596_();
        }
    };
    /**
     * Five slots, the Celestium maximum. Which of them are in use is decided per call by
     * getOutputSlotCount, not by the handler.
     */
    final ItemStackHandler outputHandler = new ItemStackHandler(5) {
        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            return stack.m_150930_(ItemRegistry.stellariteBit.get()) || stack.m_150930_(ItemRegistry.stellariteIngot.get());
        }

        @Override
        protected void onContentsChanged(int slot) {
            m_6596_();
        }
    };

    /**
     * Kept as a BigInteger so contract amounts of any size add up without overflow. It is saved
     * and synced as a decimal string.
     */
    private BigInteger pool = BigInteger.ZERO;
    /**
     * Counts cycle steps toward TICKS_PER_MINUTE, not real minutes. It can advance by 2 in one
     * tick under a speed bonus.
     */
    private int minute;
    private long produced;
    private boolean running;
    private double astralProgress;
    /**
     * Zone time of the previous tick. The value 0 disables catch-up, so a fresh entity does not
     * replay time before it existed.
     */
    private long lastTick;
    /**
     * speedMultiplier, fractionalProgress and lastSpeedUpdateTick are not saved.
     * lastSpeedUpdateTick starting at -1 forces a multiplier lookup on the first tick after load.
     */
    private double speedMultiplier = 1.0;
    private double fractionalProgress;
    private long lastSpeedUpdateTick = -1;

    private final LazyOptional<IItemHandler> itemHandlerCapability = LazyOptional.of(DrillerItemHandler::new);

    public DrillerBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityRegistry.drillerBlockEntity.get(), pos, state);
    }

    public boolean isCelestium() {
        return m_58900_().m_60734_() instanceof StellarBlock block && block.isAtLeastBasic();
    }

    /** 1 = Celestium block, 2 = any Astral block. */
    public int getTier() {
        // Returns 0 when the block is not a StellarBlock, so such a block is neither tier 1 nor
        // Astral.
        return m_58900_().m_60734_() instanceof StellarBlock block ? block.getTier() : 0;
    }

    public boolean isAstral() {
        return getTier() >= 2;
    }

    /**
     * Cost of one completed cycle: astralEmcPerMinute from tier 2 up, otherwise
     * drillerEmcPerMinute. It is read from config on each call.
     */
    private BigInteger getPoolCost() {
        return isAstral()
                ? BigInteger.valueOf(CommonConfig.astralEmcPerMinute.get())
                : BigInteger.valueOf(CommonConfig.drillerEmcPerMinute.get());
    }

    /**
     * Always one item. canInsertOutput and pushOutput both build it here, so the fit test matches
     * what is pushed.
     */
    private ItemStack createOutputStack() {
        return new ItemStack(isAstral()
                ? ItemRegistry.stellariteIngot.get()
                : ItemRegistry.stellariteBit.get());
    }

    public int getOutputSlotCount() {
        return isCelestium() ? CELESTIUM_OUTPUT_SLOTS : STELLARITE_OUTPUT_SLOTS;
    }

    public BigInteger getPool() {
        return pool;
    }

    public long getProduced() {
        return produced;
    }

    public boolean isRunning() {
        return running;
    }

    public int getMinute() {
        return minute;
    }

    public ItemStackHandler getInputInventory() {
        return inputHandler;
    }

    public ItemStackHandler getOutputInventory() {
        return outputHandler;
    }

    public static void tick(Level level, BlockPos pos, BlockState state, DrillerBlockEntity driller) {
        // All work is server-only. Clients only receive Running and Pool through the update tag.
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }

        // Time comes from ZoneManager, and catch-up is measured on that clock. The multiplier is
        // refreshed when unset or at least 200 ticks old: a refresh at 1000 means the next one
        // comes at 1200 or later.
        long now = ZoneManager.get(serverLevel.m_7654_()).now();
        if (driller.lastSpeedUpdateTick < 0 || now - driller.lastSpeedUpdateTick >= 200L) {
            driller.lastSpeedUpdateTick = now;
            driller.speedMultiplier = GuildFeatures.getDrillMultiplier(
                    serverLevel.m_7654_(), serverLevel.m_46472_(), pos);
        }
        // Replays ticks skipped between calls while running, excluding the current tick, which the
        // code below handles. For example, lastTick 1000 and now 1005 give 4 missed ticks.
        if (driller.lastTick > 0L && now - driller.lastTick > 1L && driller.running) {
            driller.catchUp(serverLevel, now - driller.lastTick - 1L);
        }
        // Stored before any early return, so upgrade and idle ticks never leave a gap for the next
        // catch-up.
        driller.lastTick = now;

        // Absorbing before the threshold check lets a contract that lifts the pool past the
        // threshold trigger the upgrade on the same tick.
        driller.absorbInput(serverLevel);

        // Stage transition 1: Stellarite driller turns into a Celestium driller
        // once the pool reaches the configured threshold.
        if (!driller.isCelestium() && driller.pool.compareTo(
                BigInteger.valueOf(CommonConfig.celestiumThreshold.get())) >= 0) {
            driller.transformBlock(serverLevel, BlockRegistry.celestiumDriller.get().m_49966_());
            return; // the BE is replaced; the new BE continues next tick
        }

        // Stage transition 1.5: Basic Celestium Driller -> Astral Driller (tier 2).
        ItemStack celestiumStack = driller.inputHandler.getStackInSlot(0);
        // Needs a tier-1 block and an ingot stack of at least astralIngots. The stack is adjusted
        // before transformBlock captures the tag, so the replacement inherits the reduced input.
        if (driller.getTier() == 1 && celestiumStack.m_150930_(ItemRegistry.celestiumIngot.get())
                && celestiumStack.m_41613_() >= CommonConfig.astralIngots.get()) {
            celestiumStack.m_41774_(CommonConfig.astralIngots.get());
            driller.transformBlock(serverLevel, BlockRegistry.astralDriller.get().m_49966_());
            return;
        }

        // Running needs the pool to cover one full cycle's cost and at least one in-use output
        // slot able to take an item. Both are re-checked every tick.
        BigInteger cost = driller.getPoolCost();
        boolean wasRunning = driller.running;
        driller.running = driller.pool.compareTo(cost) >= 0 && driller.canInsertOutput();
        // Only a change of state sends the flag-3 block update that lets clients see the new
        // state, and only a start plays the sound.
        if (driller.running != wasRunning) {
            driller.m_6596_();
            serverLevel.m_7260_(pos, state, state, 3);
            if (driller.running) {
                serverLevel.m_5594_(null, pos, SoundEvents.f_11739_, SoundSource.BLOCKS, 1.0F, 0.7F);
            }
        }
        if (!driller.running) {
            return;
        }

        // Each running tick adds one step. With speedMultiplier above 1, the surplus gathers in
        // fractionalProgress and adds a second step each time it passes 1. At 1.5, every second
        // tick adds two steps, so 1200 steps take 800 ticks. Multipliers at or below 1 leave one
        // step per tick here.
        driller.minute++;
        if (driller.speedMultiplier > 1.0) {
            driller.fractionalProgress += (driller.speedMultiplier - 1.0);
            if (driller.fractionalProgress >= 1.0) {
                driller.fractionalProgress -= 1.0;
                driller.minute++;
            }
        }
        driller.spawnEffects(serverLevel, pos);
        if (driller.minute < TICKS_PER_MINUTE) {
            return;
        }
        // The counter returns to 0 at the boundary even if a double step carried it past
        // TICKS_PER_MINUTE.
        driller.minute = 0;

        // Minute boundary: burn the minute's EMC and produce.
        driller.pool = driller.pool.subtract(cost);
        // The cycle's cost is already paid at this point. A false result, either a failed bit roll
        // or an Astral cycle short of its target, adds no item and nothing is refunded.
        if (driller.produceOne(serverLevel)) {
            serverLevel.m_5594_(null, pos, SoundEvents.f_144243_, SoundSource.BLOCKS, 1.2F, 1.4F);
            serverLevel.m_8767_(ParticleTypes.f_123810_,
                    pos.m_123341_() + 0.5, pos.m_123342_() + 1.2, pos.m_123343_() + 0.5,
                    20, 0.3, 0.3, 0.3, 0.05);
        }
        driller.m_6596_();
    }

    /**
     * Acts only on a signed contract: it clears the whole slot and credits
     * CelestiumContract.getAmount for the stack. Anything else, such as Celestium ingots, is left
     * for the upgrade check.
     */
    private void absorbInput(ServerLevel level) {
        ItemStack stack = inputHandler.getStackInSlot(0);
        if (stack.m_41619_() || !CelestiumContract.isSignedContract(stack)) {
            return;
        }
        BigInteger amount = CelestiumContract.getAmount(stack);
        inputHandler.setStackInSlot(0, ItemStack.f_41583_);
        pool = pool.add(amount);
        level.m_5594_(null, f_58858_, SoundEvents.f_11713_, SoundSource.BLOCKS, 1.0F, 0.7F);
        level.m_5594_(null, f_58858_, SoundEvents.f_12376_, SoundSource.BLOCKS, 1.0F, 0.9F);
        level.m_8767_(ParticleTypes.f_123745_,
                f_58858_.m_123341_() + 0.5, f_58858_.m_123342_() + 1.1, f_58858_.m_123343_() + 0.5,
                30, 0.3, 0.2, 0.3, 0.02);
        m_6596_();
    }

    /** @return true if an output item was produced. */
    private boolean produceOne(ServerLevel level) {
        if (isAstral()) {
            // Astral: one output item per configured number of cycles.
            astralProgress += 1.0;
            // astralProgress gains 1 per cycle, and each whole astralMinutesPerIngot it passes
            // yields one ingot. With 3, cycles 3, 6 and 9 produce; with 0.5, each cycle pushes
            // two.
            double needed = CommonConfig.astralMinutesPerIngot.get();
            boolean produced = false;
            while (astralProgress >= needed) {
                astralProgress -= needed;
                pushOutput();
                this.produced++;
                produced = true;
            }
            return produced;
        }
        // Celestium blocks always produce here. Below Celestium, the draw against 100 must fall
        // below bitChancePercent, so 25 means 25 of the 100 values yield a bit.
        if (!isCelestium() && level.f_46441_.m_188503_(100) >= CommonConfig.bitChancePercent.get()) {
            return false; // burn the EMC, no item this cycle
        }
        pushOutput();
        produced++;
        return true;
    }

    /**
     * The tag is captured before the block is replaced. The new entity's m_142466_ then restores
     * pool, inventories, counters and lastTick. If the new block has no DrillerBlockEntity,
     * nothing is carried over, but the effects still play.
     */
    private void transformBlock(ServerLevel level, BlockState newState) {
        CompoundTag saved = m_187482_();
        level.m_7731_(f_58858_, newState, 3);
        if (level.m_7702_(f_58858_) instanceof DrillerBlockEntity replacement) {
            replacement.m_142466_(saved);
            replacement.m_6596_();
        }
        level.m_5594_(null, f_58858_, SoundEvents.f_11860_, SoundSource.BLOCKS, 2.0F, 0.6F);
        level.m_5594_(null, f_58858_, SoundEvents.f_11736_, SoundSource.BLOCKS, 2.0F, 0.5F);
        level.m_8767_(ParticleTypes.f_123747_,
                f_58858_.m_123341_() + 0.5, f_58858_.m_123342_() + 0.5, f_58858_.m_123343_() + 0.5,
                1, 0, 0, 0, 0);
        level.m_8767_(ParticleTypes.f_123760_,
                f_58858_.m_123341_() + 0.5, f_58858_.m_123342_() + 1, f_58858_.m_123343_() + 0.5,
                120, 0.6, 0.6, 0.6, 0.6);
        level.m_8767_(ParticleTypes.f_123810_,
                f_58858_.m_123341_() + 0.5, f_58858_.m_123342_() + 1, f_58858_.m_123343_() + 0.5,
                80, 0.5, 0.8, 0.5, 0.15);
    }

    /**
     * Simulates inserting one item into the in-use slots. It returns true as soon as one slot
     * takes it entirely, so a same-item stack with room counts.
     */
    private boolean canInsertOutput() {
        ItemStack test = createOutputStack();
        for (int slot = 0; slot < getOutputSlotCount(); slot++) {
            if (outputHandler.insertItem(slot, test, true).m_41619_()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns missed ticks into whole cycles: worked is the current counter plus missed ticks times
     * the multiplier, rounded. With minute 1000, 3000 missed and multiplier 1, worked is 4000, so
     * three cycles run and minute becomes 400.
     */
    private void catchUp(ServerLevel level, long missedTicks) {
        BigInteger cost = getPoolCost();
        long worked = this.minute + Math.round(missedTicks * this.speedMultiplier);
        long minutes = worked / TICKS_PER_MINUTE;
        this.minute = (int) (worked % TICKS_PER_MINUTE);
        for (long i = 0; i < minutes; i++) {
            // A cycle that cannot be paid or stored stops the replay, clears the counter and marks
            // the driller idle. Any remaining cycles are not carried forward.
            if (pool.compareTo(cost) < 0 || !canInsertOutput()) {
                this.minute = 0;
                running = false;
                break;
            }
            pool = pool.subtract(cost);
            produceOne(level);
        }
        m_6596_();
    }

    /**
     * Fills in-use slots in order until the item is absorbed. If no slot takes it, the remainder
     * is discarded.
     */
    private void pushOutput() {
        ItemStack result = createOutputStack();
        for (int slot = 0; slot < getOutputSlotCount() && !result.m_41619_(); slot++) {
            result = outputHandler.insertItem(slot, result, false);
        }
    }

    /**
     * Keyed on the cycle counter: particles every 4 steps, plus an extra Astral particle on the
     * same steps, a sound every 40 and a top particle every 10. A double step can skip a multiple.
     */
    private void spawnEffects(ServerLevel level, BlockPos pos) {
        if (minute % 4 == 0) {
            level.m_8767_(isAstral() ? ParticleTypes.f_123810_
                            : isCelestium() ? ParticleTypes.f_123760_ : ParticleTypes.f_123797_,
                    pos.m_123341_() + 0.5, pos.m_123342_() - 0.1, pos.m_123343_() + 0.5,
                    3, 0.3, 0.05, 0.3, 0.02);
            if (isAstral()) {
                level.m_8767_(ParticleTypes.f_175827_,
                        pos.m_123341_() + 0.5, pos.m_123342_() + 1.2, pos.m_123343_() + 0.5,
                        1, 0.3, 0.2, 0.3, 0.01);
            }
        }
        if (minute % 40 == 0) {
            level.m_5594_(null, pos, SoundEvents.f_11998_, SoundSource.BLOCKS, 0.35F,
                    isCelestium() ? 0.5F : 0.7F);
        }
        if (minute % 10 == 0) {
            level.m_8767_(ParticleTypes.f_123762_,
                    pos.m_123341_() + 0.5, pos.m_123342_() + 1.05, pos.m_123343_() + 0.5,
                    1, 0.15, 0.02, 0.15, 0.01);
        }
    }

    // ----- Capabilities / menu -----

    private final class DrillerItemHandler implements IItemHandler {
        /**
         * Automation sees slot 0 as the input and slots 1 to N as the in-use outputs, mapped to
         * output index slot minus 1.
         */
        @Override
        public int getSlots() {
            return 1 + getOutputSlotCount();
        }

        @Override
        public @NotNull ItemStack getStackInSlot(int slot) {
            return slot == 0 ? inputHandler.getStackInSlot(0)
                    : outputHandler.getStackInSlot(slot - 1);
        }

        @Override
        public @NotNull ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) {
            // Only the input accepts insertion. Output slots hand the offered stack back
            // untouched.
            return slot == 0 ? inputHandler.insertItem(0, stack, simulate) : stack;
        }

        @Override
        public @NotNull ItemStack extractItem(int slot, int amount, boolean simulate) {
            // The input slot cannot be extracted, so contracts and ingots stay until they are
            // absorbed or consumed.
            return slot == 0 ? ItemStack.f_41583_ : outputHandler.extractItem(slot - 1, amount, simulate);
        }

        @Override
        public int getSlotLimit(int slot) {
            // The output limit of 64 is reported here without consulting outputHandler.
            return slot == 0 ? CommonConfig.astralIngots.get() : 64;
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            return slot == 0 && inputHandler.isItemValid(0, stack);
        }
    }

    @Override
    public @NotNull <T> LazyOptional<T> getCapability(@NotNull Capability<T> cap, @Nullable Direction side) {
        // Served for every side, including a null side.
        if (cap == ForgeCapabilities.ITEM_HANDLER) {
            return itemHandlerCapability.cast();
        }
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        itemHandlerCapability.invalidate();
    }

    @Override
    public @NotNull Component m_5446_() {
        return Component.m_237115_(isAstral() ? "block.elsazo.astral_driller"
                : isCelestium() ? "block.elsazo.celestium_driller" : "block.elsazo.stellarite_driller");
    }

    @Override
    public @Nullable AbstractContainerMenu m_7208_(int containerId, @NotNull Inventory inventory, @NotNull Player player) {
        return DrillerMenu.createServerMenu(containerId, inventory, this);
    }

    /**
     * Drops every handler slot, including all five outputs, not only the in-use ones.
     */
    public void dropContents(Level level, BlockPos pos) {
        for (int slot = 0; slot < inputHandler.getSlots(); slot++) {
            Containers.m_18992_(level, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), inputHandler.getStackInSlot(slot));
        }
        for (int slot = 0; slot < outputHandler.getSlots(); slot++) {
            Containers.m_18992_(level, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), outputHandler.getStackInSlot(slot));
        }
    }

    // ----- Persistence / sync -----

    @Override
    protected void m_183515_(@NotNull CompoundTag tag) {
        // LastTick and AstralProgress are saved, so catch-up and the Astral remainder continue
        // after a reload.
        super.m_183515_(tag);
        tag.m_128365_("Input", inputHandler.serializeNBT());
        tag.m_128365_("Output", outputHandler.serializeNBT());
        tag.m_128359_("Pool", pool.toString());
        tag.m_128405_("Minute", minute);
        tag.m_128356_("Produced", produced);
        tag.m_128379_("Running", running);
        tag.m_128356_("LastTick", lastTick);
        tag.m_128347_("AstralProgress", astralProgress);
    }

    @Override
    public void m_142466_(@NotNull CompoundTag tag) {
        super.m_142466_(tag);
        if (tag.m_128441_("Input")) {
            inputHandler.deserializeNBT(tag.m_128469_("Input"));
        }
        if (tag.m_128441_("Output")) {
            outputHandler.deserializeNBT(tag.m_128469_("Output"));
        }
        try {
            // A missing or unparsable Pool string falls back to zero instead of failing the load.
            pool = tag.m_128441_("Pool") ? new BigInteger(tag.m_128461_("Pool")) : BigInteger.ZERO;
        } catch (NumberFormatException ex) {
            pool = BigInteger.ZERO;
        }
        minute = tag.m_128451_("Minute");
        produced = tag.m_128454_("Produced");
        running = tag.m_128471_("Running");
        lastTick = tag.m_128454_("LastTick");
        astralProgress = tag.m_128459_("AstralProgress");
    }

    @Override
    public @NotNull CompoundTag m_5995_() {
        // The client update tag carries only Running and Pool, the same two keys handleUpdateTag
        // reads.
        CompoundTag tag = new CompoundTag();
        tag.m_128379_("Running", running);
        tag.m_128359_("Pool", pool.toString());
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag) {
        running = tag.m_128471_("Running");
        try {
            pool = tag.m_128441_("Pool") ? new BigInteger(tag.m_128461_("Pool")) : BigInteger.ZERO;
        } catch (NumberFormatException ex) {
            pool = BigInteger.ZERO;
        }
    }
}
