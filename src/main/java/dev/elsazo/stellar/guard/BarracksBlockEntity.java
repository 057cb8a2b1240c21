/*
 * Backs the barracks block: it holds an owner UUID, two one-slot input handlers and a
 * client-visible copy of the army's names. The army's real state (fuel stored, currency, payment
 * fields, guard counts, Mega reserve, Void Trinity flag) lives in an ArmyData.Army record, looked
 * up by owner through getRecord on each call. Items arrive in the slots from the menu or through
 * BarracksItemHandler, and the static tick drains them on the server: Celestium Blocks into
 * megaStored, fuel into stored. Menu actions edit that record directly, and dropContents undoes
 * the army's links when the registered barracks breaks. Name edits only reach clients through
 * syncNames, which copies the record's names into the local list and notifies the level.
 */
package dev.elsazo.stellar.guard;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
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

import dev.elsazo.boss.BossRegistry;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.stellar.guard.mega.MegaBossEntity;
import dev.elsazo.stellar.guard.mega.MegaGuardManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Barracks: holds guard fuel (one fuel type per army) and, on a Celestium
 * Barracks, feeds Celestium Blocks into the army's Mega Boss reserve.
 */
public class BarracksBlockEntity extends BlockEntity implements MenuProvider {

    /**
     * Key into ArmyData: while null, getRecord returns null, tick does nothing and every action
     * that needs the army returns early. It is saved under Owner and read back on load.
     */
    @Nullable
    private UUID owner;
    /**
     * Client-visible copy of the army's names, filled by syncNames on the server and by loadNames
     * from tags. addName and removeName never edit it directly; they change the record and then
     * resync.
     */
    private final List<String> names = new ArrayList<>();

    /**
     * Fuel slot: isItemValid accepts a stack only when GuardController maps it to a fuel tier that
     * fits the army's currency (see isValidInput). tick empties the whole stack into army.stored.
     */
    final ItemStackHandler inputHandler = new ItemStackHandler(1) {
        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            return isValidInput(stack);
        }

        @Override
        protected void onContentsChanged(int slot) {
            m_6596_();
        }
    };

    /** Celestium Block → Mega Boss reserve. */
    final ItemStackHandler megaInputHandler = new ItemStackHandler(1) {
        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            return isValidMegaInput(stack);
        }

        @Override
        protected void onContentsChanged(int slot) {
            m_6596_();
        }
    };
    /**
     * A single BarracksItemHandler is built lazily and handed to every side that asks for the item
     * handler capability; it is invalidated in invalidateCaps.
     */
    private final LazyOptional<IItemHandler> itemHandlerOptional =
            LazyOptional.of(() -> new BarracksItemHandler(this));

    public BarracksBlockEntity(BlockPos pos, BlockState state) {
        super(GuardRegistry.barracksBlockEntity.get(), pos, state);
    }

    @Nullable
    public UUID getOwner() {
        return owner;
    }

    public void setOwner(UUID owner) {
        this.owner = owner;
        m_6596_();
    }

    public boolean isOwner(Player player) {
        // A barracks with no owner matches nobody. Players are compared by the UUID that
        // PlayerIdentity returns for them.
        return owner != null && owner.equals(PlayerIdentity.getPlayerUuid(player));
    }

    /**
     * Returns the field itself, so callers holding it see later syncNames updates.
     */
    public List<String> getNames() {
        return names;
    }

    /** Celestium Barracks — the Mega Boss entry point. */
    public boolean isCelestium() {
        return m_58900_().m_60713_(GuardRegistry.celestiumBarracks.get());
    }

    /** Void Trinity assembly: on a Celestium Barracks that is its army's
     *  barracks, a Celestium Heart is consumed into the Void Trinity and
     *  every spawned Mega Guard of the army is empowered. One heart per
     *  army; using another after it's set does nothing more. */
    public boolean useCelestiumHeart(ServerPlayer player, ItemStack stack) {
        // Returns false on the client and on every failure below; true means the heart was
        // accepted.
        if (!(f_58857_ instanceof ServerLevel server)) return false;
        if (!isOwner(player)) {
            player.m_5661_(Component.m_237115_("message.elsazo.barracks.not_owner"), true);
            return false;
        }
        ArmyData.Army army = getRecord();
        // The heart works only at the army's registered barracks. A Celestium Barracks owned by
        // the same player whose position differs from army.barracks is turned away.
        if (!isCelestium() || army == null || !f_58858_.equals(army.barracks)) {
            player.m_5661_(Component.m_237115_("message.elsazo.void_trinity.needs_celestium")
                    .m_130940_(net.minecraft.ChatFormatting.RED), true);
            return false;
        }
        if (army.voidHeart) {
            player.m_5661_(Component.m_237115_("message.elsazo.void_trinity.already")
                    .m_130940_(net.minecraft.ChatFormatting.GRAY), true);
            return false;
        }

        // The flag is set on the record before anything else. The loop below reaches only guards
        // whose UUIDs resolve to a MegaBossEntity in this level, and null entries in megaGuards
        // are skipped.
        army.voidHeart = true;
        ArmyData.get(server.m_7654_()).m_77762_();
        if (!player.m_150110_().f_35937_) stack.m_41774_(1);
        // Empower the Mega Guards that are already spawned.
        for (UUID guard : army.megaGuards) {
            if (guard != null && server.m_8791_(guard) instanceof MegaBossEntity mega) {
                mega.setEmpowered(true);
            }
        }
        // Effects are centred half a block in on X and Z and one block above the barracks; the
        // second and third bursts rise another 0.5 and 1.0.
        double px = f_58858_.m_123341_() + 0.5D, py = f_58858_.m_123342_() + 1.0D,
                pz = f_58858_.m_123343_() + 0.5D;
        server.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123789_,
                px, py, pz, 160, 0.6D, 1.2D, 0.6D, 0.4D);
        server.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123799_,
                px, py + 0.5D, pz, 60, 0.8D, 0.8D, 0.8D, 0.02D);
        server.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123810_,
                px, py + 1.0D, pz, 40, 0.3D, 1.5D, 0.3D, 0.15D);
        server.m_5594_(null, f_58858_,
                net.minecraft.sounds.SoundEvents.f_11860_,
                net.minecraft.sounds.SoundSource.BLOCKS, 1.2F, 0.6F);
        server.m_5594_(null, f_58858_,
                net.minecraft.sounds.SoundEvents.f_11736_,
                net.minecraft.sounds.SoundSource.BLOCKS, 1.5F, 0.5F);
        player.m_213846_(Component.m_237115_("message.elsazo.void_trinity.set")
                .m_130940_(net.minecraft.ChatFormatting.LIGHT_PURPLE));
        // Records the player's profile name in the ZoneManager log.
        dev.elsazo.data.ZoneManager.get(server.m_7654_()).log(
                player.m_36316_().getName() + " set a Celestium Heart in their Barracks (Void Trinity)");
        return true;
    }

    @Nullable
    ArmyData.Army getRecord() {
        // The record is fetched fresh on each call, so every caller sees the current army. It is
        // null off the server or when there is no owner.
        if (owner == null || !(f_58857_ instanceof ServerLevel sl)) return null;
        return ArmyData.get(sl.m_7654_()).find(owner);
    }

    boolean isValidInput(ItemStack stack) {
        // The army is locked to one currency. For example, if currency is tier A, a tier-B stack
        // is refused; after refundInput resets currency to NONE, any fuel tier is accepted. With
        // no record, any fuel is accepted.
        ArmyData.GuardTier tier = GuardController.fuelFromStack(stack);
        if (tier == null) return false;
        ArmyData.Army army = getRecord();
        return army == null
                || army.currency == ArmyData.GuardTier.NONE
                || army.currency == tier;
    }

    /** Celestium Blocks, and only on a Celestium Barracks. */
    boolean isValidMegaInput(ItemStack stack) {
        return isCelestium() && stack.m_150930_(dev.elsazo.registry.ItemRegistry.celestiumBlockItem.get());
    }

    public static void tick(Level level, BlockPos pos, BlockState state, BarracksBlockEntity be) {
        // Runs only on the server and only for an owned barracks.
        if (!(level instanceof ServerLevel) || be.owner == null) return;

        // Celestium Blocks go into the Mega reserve first.
        ItemStack block = be.megaInputHandler.getStackInSlot(0);
        // The whole stack is added to megaStored and the slot is cleared in one tick. With no
        // record, the blocks wait in the slot.
        if (!block.m_41619_() && be.isValidMegaInput(block) && be.getRecord() != null) {
            be.getRecord().megaStored += block.m_41613_();
            be.megaInputHandler.setStackInSlot(0, ItemStack.f_41583_);
            level.m_5594_(null, pos, net.minecraft.sounds.SoundEvents.f_11739_,
                    net.minecraft.sounds.SoundSource.BLOCKS, 0.8F, 0.6F);
            ArmyData.get(((ServerLevel) level).m_7654_()).m_77762_();
        }

        ItemStack stack = be.inputHandler.getStackInSlot(0);
        if (stack.m_41619_()) return;
        ArmyData.Army army = be.getRecord();
        ArmyData.GuardTier tier = GuardController.fuelFromStack(stack);
        if (army == null || tier == null) return;
        // A stack whose tier doesn't match the locked currency just stays in the slot.
        if (army.currency != ArmyData.GuardTier.NONE && army.currency != tier) return;

        // Switching to a different tier than the paid one, or paying with
        // nothing paid yet, resets the paid period.
        boolean retier = army.paidTier != ArmyData.GuardTier.NONE
                && army.paidTier != tier;
        // Example: paidTier is A and a stack of 16 tier-B fuel arrives. retier is true, so
        // currency becomes B, stored grows by 16 and paidUntil drops to 0. paidUntil is also
        // zeroed when paidTier is NONE; a stack of the paid tier keeps it.
        army.currency = tier;
        army.stored += stack.m_41613_();
        be.inputHandler.setStackInSlot(0, ItemStack.f_41583_);
        if (retier || army.paidTier == ArmyData.GuardTier.NONE) army.paidUntil = 0L;
        level.m_5594_(null, pos, net.minecraft.sounds.SoundEvents.f_11677_,
                net.minecraft.sounds.SoundSource.BLOCKS, 0.8F, 0.9F);
    }

    /**
     * Raises or lowers the army's guard count within its capacity; the
     * responders never exceed the guard count.
     */
    public void adjustGuards(ServerPlayer player, int delta) {
        ArmyData.Army army = getRecord();
        if (army == null) return;
        // Example: capacity 10, guards 8, delta +5 gives min(10, 13) = 10. delta -20 gives max(0,
        // -12) = 0, and responders is then cut to 0 as well.
        army.guards = Math.max(0, Math.min(army.capacity(), army.guards + delta));
        army.responders = Math.min(army.responders, army.guards);
        player.m_9236_().m_5594_(null, f_58858_, net.minecraft.sounds.SoundEvents.f_12490_.m_203334_(),
                net.minecraft.sounds.SoundSource.BLOCKS, 0.3F, 1.2F);
    }

    public void adjustResponders(ServerPlayer player, int delta) {
        ArmyData.Army army = getRecord();
        if (army == null) return;
        // Raising responders needs the paid tier's GuardTier to be smart; lowering is allowed at
        // any tier.
        if (!GuardTier.of(army.paidTier.tier()).smart() && delta > 0) {
            player.m_5661_(Component.m_237115_("message.elsazo.barracks.needs_stellarite"), true);
            return;
        }
        // Clamped to the range from 0 to the current guard count.
        army.responders = Math.max(0, Math.min(army.guards, army.responders + delta));
    }

    /** Advances the army to its next mode. */
    public void cycleMode() {
        ArmyData.Army army = getRecord();
        if (army != null) {
            // With no record, the mode stays unchanged.
            army.mode = army.mode.next();
        }
    }

    public void standDown(ServerPlayer player) {
        if (owner != null) {
            // Clears the owner's guard through GuardController; the army record and its stored
            // fuel are left as they are.
            GuardController.clearGuard(owner);
            player.m_5661_(Component.m_237115_("message.elsazo.barracks.stood_down")
                    .m_130940_(net.minecraft.ChatFormatting.AQUA), true);
        }
    }

    public void refundInput(ServerPlayer player) {
        ArmyData.Army army = getRecord();
        // Does nothing with no record or an empty store.
        if (army == null || army.stored <= 0) return;
        // The items are handed over and the message is built from army.stored before it is zeroed.
        // Reversing that order would give nothing and report 0.
        giveStoredItems(player, army.currency, army.stored);
        player.m_5661_(Component.m_237110_("message.elsazo.barracks.refunded",
                        army.stored, GuardController.fuelItem(army.currency).m_41466_())
                .m_130940_(net.minecraft.ChatFormatting.GREEN), false);
        army.stored = 0;
        // Resetting the currency unlocks the fuel slot for any tier (see isValidInput); paidTier
        // and paidUntil are not touched here.
        army.currency = ArmyData.GuardTier.NONE;
        player.m_9236_().m_5594_(null, f_58858_, net.minecraft.sounds.SoundEvents.f_12019_,
                net.minecraft.sounds.SoundSource.BLOCKS, 0.8F, 0.8F);
    }

    /** Un-feed the Mega Boss reserve back into Celestium Blocks (a Basic
     *  Barracks refunds too). */
    public void refundMega(ServerPlayer player) {
        ArmyData.Army army = getRecord();
        if (army == null || army.megaStored <= 0) return;
        // Returns the reserve in stacks of at most 64, so 150 blocks become 64, 64 and 22. It runs
        // on either barracks type and leaves megaPaidUntil unchanged.
        long left = army.megaStored;
        while (left > 0) {
            int count = (int) Math.min(64, left);
            player.m_150109_().m_150079_(new ItemStack(
                    dev.elsazo.registry.ItemRegistry.celestiumBlockItem.get(), count));
            left -= count;
        }
        player.m_5661_(Component.m_237110_("message.elsazo.mega.refunded", army.megaStored)
                .m_130940_(net.minecraft.ChatFormatting.GREEN), false);
        army.megaStored = 0;
        player.m_9236_().m_5594_(null, f_58858_, net.minecraft.sounds.SoundEvents.f_12019_,
                net.minecraft.sounds.SoundSource.BLOCKS, 0.8F, 0.8F);
    }

    /** Toggles the Mega Guard on a Celestium Barracks. The result is a
     *  translation key, optionally followed by '|' and one argument. */
    public void toggleMega(ServerPlayer player) {
        ArmyData.Army army = getRecord();
        // Requires a record and a Celestium Barracks.
        if (army == null || !isCelestium() || getOwner() == null) return;
        String result = MegaGuardManager.toggleSwitch(
                player.f_8924_, getOwner(), army);
        ArmyData.get(player.f_8924_).m_77762_();
        // Example: a result of key|3 becomes the translated key with argument 3; a result with no
        // bar is used as the key alone.
        int split = result.indexOf('|');
        Component message = split < 0
                ? Component.m_237115_(result)
                : Component.m_237110_(result.substring(0, split), result.substring(split + 1));
        // The colour is red if the key contains locked; otherwise gray when megaOff is now set and
        // light purple when it is clear. The sound follows megaOff the same way.
        player.m_5661_(message.m_6881_().m_130940_(result.contains("locked")
                ? net.minecraft.ChatFormatting.RED
                : army.megaOff
                        ? net.minecraft.ChatFormatting.GRAY
                        : net.minecraft.ChatFormatting.LIGHT_PURPLE), false);
        player.m_9236_().m_5594_(null, f_58858_,
                army.megaOff
                        ? net.minecraft.sounds.SoundEvents.f_11738_
                        : net.minecraft.sounds.SoundEvents.f_11736_,
                net.minecraft.sounds.SoundSource.BLOCKS, 0.8F, 1.0F);
    }

    /**
     * Splits the amount into stacks of at most 64 of the tier's fuel item; an amount of 0 or less
     * gives nothing.
     */
    private static void giveStoredItems(ServerPlayer player, ArmyData.GuardTier tier, long amount) {
        long left = amount;
        while (left > 0) {
            int count = (int) Math.min(64, left);
            player.m_150109_().m_150079_(new ItemStack(GuardController.fuelItem(tier), count));
            left -= count;
        }
    }

    public void addName(String raw) {
        ArmyData.Army army = getRecord();
        String name = raw.trim();
        // Keeps trimmed names of 1 to 40 characters, at most 32 per army, and refuses a name that
        // differs only in case from an existing one. syncNames runs only when a name was actually
        // added.
        if (army == null || name.isEmpty() || name.length() > 40) return;
        if (army.names.size() >= 32) return;
        if (army.names.stream().anyMatch(name::equalsIgnoreCase)) return;
        army.names.add(name);
        syncNames();
    }

    public void removeName(String name) {
        ArmyData.Army army = getRecord();
        // Matches case-insensitively on the trimmed argument, so removing Bob also removes BOB.
        // Names are resent only when something was removed.
        if (army != null && army.names.removeIf(existing -> existing.equalsIgnoreCase(name.trim()))) {
            syncNames();
        }
    }

    /**
     * Copies the record's names into the local list, then notifies the level with the unchanged
     * block state. Clients pick up the list through the update tag and handleUpdateTag.
     */
    public void syncNames() {
        ArmyData.Army army = getRecord();
        if (army == null || f_58857_ == null) return;
        names.clear();
        names.addAll(army.names);
        m_6596_();
        f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
    }

    /** Block broken: drop the inputs, and if this is the army's barracks,
     *  despawn its guards and return everything stored in it. */
    public void dropContents(Level level) {
        // Both slots are dropped at the block's corner coordinates and emptied, whether or not
        // this is the army's registered barracks.
        Containers.m_18992_(level, f_58858_.m_123341_(), f_58858_.m_123342_(), f_58858_.m_123343_(),
                inputHandler.getStackInSlot(0));
        inputHandler.setStackInSlot(0, ItemStack.f_41583_);
        Containers.m_18992_(level, f_58858_.m_123341_(), f_58858_.m_123342_(), f_58858_.m_123343_(),
                megaInputHandler.getStackInSlot(0));
        megaInputHandler.setStackInSlot(0, ItemStack.f_41583_);
        ArmyData.Army army = getRecord();
        // Army-wide cleanup happens only at the registered barracks. Breaking any other barracks
        // of the same owner just drops its two slots.
        if (army != null && level instanceof ServerLevel sl && f_58858_.equals(army.barracks)) {
            GuardController.despawnAll(sl, army);
            MegaGuardManager.clearGuardSlots(sl, army);
            // The heart comes back as an item and the flag clears, so the heart can be used again
            // at a new barracks.
            if (army.voidHeart) {
                army.voidHeart = false;
                Containers.m_18992_(level, f_58858_.m_123341_(), f_58858_.m_123342_(),
                        f_58858_.m_123343_(),
                        new ItemStack(BossRegistry.celestiumHeart.get()));
            }
            // Breaking the barracks returns the reserve.
            long mega = army.megaStored;
            // The reserve drops in stacks of at most 64, the same way refundMega splits it.
            while (mega > 0) {
                int count = (int) Math.min(64, mega);
                Containers.m_18992_(level, f_58858_.m_123341_(), f_58858_.m_123342_(),
                        f_58858_.m_123343_(),
                        new ItemStack(dev.elsazo.registry.ItemRegistry.celestiumBlockItem.get(), count));
                mega -= count;
            }
            army.megaStored = 0;
            army.megaPaidUntil = 0;
            // Stored fuel drops as items of the current currency. Then every payment field and the
            // barracks link are reset, leaving the army with no barracks.
            long left = army.stored;
            while (left > 0) {
                int count = (int) Math.min(64, left);
                Containers.m_18992_(level, f_58858_.m_123341_(), f_58858_.m_123342_(), f_58858_.m_123343_(),
                        new ItemStack(GuardController.fuelItem(army.currency), count));
                left -= count;
            }
            army.stored = 0;
            army.currency = ArmyData.GuardTier.NONE;
            army.barracks = null;
            army.paidTier = ArmyData.GuardTier.NONE;
            army.paidUntil = 0;
            army.paidGuards = 0;
            ArmyData.get(sl.m_7654_()).m_77762_();
        }
    }

    @Override
    @NotNull
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> cap, @Nullable Direction side) {
        // Every side gets the same handler, which routes inserts by item type and refuses
        // extraction.
        if (cap == ForgeCapabilities.ITEM_HANDLER) {
            return itemHandlerOptional.cast();
        }
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        itemHandlerOptional.invalidate();
    }

    @Override
    @NotNull
    public Component m_5446_() {
        // The block it sits on decides whether it calls itself a Barracks
        // or a Celestium Barracks.
        String key = isCelestium()
                ? "block.elsazo.celestium_barracks"
                : "block.elsazo.barracks";
        return Component.m_237115_(key);
    }

    @Override
    @Nullable
    public AbstractContainerMenu m_7208_(int windowId, @NotNull Inventory inventory, @NotNull Player player) {
        // Names are refreshed from the record before the menu is created.
        syncNames();
        return GuardMenu.create(windowId, inventory, this);
    }

    @Override
    protected void m_183515_(@NotNull CompoundTag tag) {
        // Only the owner and the two slots are saved; the names list is not saved and is rebuilt
        // from the record by syncNames.
        super.m_183515_(tag);
        if (owner != null) {
            tag.m_128362_("Owner", owner);
        }
        tag.m_128365_("Input", inputHandler.serializeNBT());
        tag.m_128365_("MegaInput", megaInputHandler.serializeNBT());
    }

    @Override
    public void m_142466_(@NotNull CompoundTag tag) {
        super.m_142466_(tag);
        // A tag without Owner clears the owner rather than keeping the old one.
        owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        if (tag.m_128441_("Input")) inputHandler.deserializeNBT(tag.m_128469_("Input"));
        if (tag.m_128441_("MegaInput")) megaInputHandler.deserializeNBT(tag.m_128469_("MegaInput"));
        // loadNames leaves the list alone unless the tag has Names, so a tag without them keeps
        // the list currently held.
        loadNames(tag);
    }

    private void loadNames(CompoundTag tag) {
        if (tag.m_128441_("Names")) {
            names.clear();
            for (net.minecraft.nbt.Tag t : tag.m_128437_("Names", 8)) {
                names.add(t.m_7916_());
            }
        }
    }

    @Override
    @NotNull
    public CompoundTag m_5995_() {
        // The update tag carries only the names; the owner and slot contents are not sent.
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        names.forEach(n -> list.add(StringTag.m_129297_(n)));
        tag.m_128365_("Names", list);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag) {
        // Only names are read from an update tag.
        loadNames(tag);
    }

    @Override
    @Nullable
    public Packet<ClientGamePacketListener> m_58483_() {
        // The packet is built from this block entity's update tag, so it also carries names only.
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    /** The ZoneManager clock in ticks (server side only, else 0). */
    public long getBalance() {
        // Returns 0 off the server; on the server, returns ZoneManager's now() value.
        if (!(f_58857_ instanceof ServerLevel sl)) return 0L;
        return dev.elsazo.data.ZoneManager.get(sl.m_7654_()).now();
    }
}
