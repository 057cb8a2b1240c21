/*
 * Builds the Shield Core's container menu in one of two layouts, picked by whether the opening
 * player owns the core. On the server, fromCore wraps the live block entity and feeds the GUI
 * through ShieldDataSync. On the client, fromBuffer rebuilds the menu from the payload that
 * writeData produced, so the two must keep the same field order. Carried or shift-clicked modules
 * go through installModule, which enforces slot family, shield lock and tier order; removing a
 * module through ModuleSlot hands back the lower tiers and reapplies the core's upgrades. In
 * hijack mode a single slot holds the glint tool that hijack() checks, and the tool is returned
 * when the menu closes.
 */
package dev.elsazo.core;

import dev.elsazo.network.PackedContainerData;

import java.math.BigInteger;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.items.SlotItemHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Container menu for the Shield Core.
 *
 * <h3>Owner mode</h3>
 * Storage slots in a 16-wide grid, then 5 module slots, then the player
 * inventory, with the hotbar directly below.
 *
 * <h3>Hijack mode</h3>
 * A single glint slot and the player inventory.
 */
public class ShieldModuleMenu extends AbstractContainerMenu {

    // ── Constants and helpers ───────────────────────────────────────────
    public static final int BUTTON_ACTIVATE = 0;
    /**
     * Button ids sent by the client and handled in m_6366_; any other id is not handled there.
     */
    public static final int BUTTON_SETTINGS = 1;

    /**
     * Pixel pitch between slot origins; the 16 columns plus an 8 px margin on each side give 8 +
     * 16 * 18 + 8 = 304, the GUI width.
     */
    public static final int SLOT_SIZE = 18;
    public static final int GRID_COLUMNS = 16;

    /** Total GUI width in pixels. */
    public static final int GUI_WIDTH = 304;

    /** Top edge of the storage grid. */
    public static final int STORAGE_Y = 80;
    /** Left edge of the player inventory in owner mode. */
    public static final int PLAYER_INV_X = 72;

    /** Top edge of the player inventory in owner mode. */
    public static final int PLAYER_INV_Y = 166;

    /**
     * Top of the player inventory in hijack mode, where the player inventory starts at x = 8
     * instead of PLAYER_INV_X.
     */
    public static final int HIJACK_INV_Y = 100;
    /**
     * Horizontal step between visible module slots, so column c sits at MODULE_SLOT_X + c * 26;
     * column 3 lands at x = 278.
     */
    public static final int MODULE_SLOT_SPACING = 26;
    /**
     * Matches the five ModuleType families; installModule uses a module slot index directly as a
     * ModuleType ordinal.
     */
    public static final int MODULE_SLOT_COUNT = 5;

    /** The breathing room between the player's inventory and the hotbar. */
    public static final int HOTBAR_GAP = 4;

    /** Top edge of the module slots. */
    public static final int MODULE_SLOT_Y = 28;
    /** Left edge of the first visible module slot. */
    public static final int MODULE_SLOT_X = 200;

    /**
     * Not read by the layout code in this class, which places storage slots on the 18 px SLOT_SIZE
     * pitch.
     */
    public static final int STORAGE_SLOT_SIZE = 17;
    public static final int STATUS_ROW_Y = 52;

    // ── ContainerData slot indices ──────────────────────────────────────
    public static final int ACTION_CHARGE = 0;
    /**
     * Indices 0 to 14 into the synced data; each one's meaning is set by the switch in
     * ShieldDataSync, not by its constant name.
     */
    public static final int ACTION_STATUS = 1;
    public static final int ACTION_OWNER = 2;
    public static final int ACTION_TIME = 3;
    public static final int ACTION_ENERGY = 4;
    public static final int ACTION_LIMIT = 5;
    public static final int ACTION_LEVEL = 6;
    public static final int ACTION_TIER = 7;
    public static final int ACTION_STATE = 8;
    public static final int ACTION_LOCK = 9;
    public static final int ACTION_RANGE = 10;
    public static final int ACTION_COOLDOWN = 11;
    public static final int ACTION_BOOST = 12;
    public static final int ACTION_SHIELD = 13;
    public static final int ACTION_ACTIVE = 14;
    /**
     * Must equal the number of indices above, since both ShieldDataSync and the client's
     * PackedContainerData are sized by it.
     */
    public static final int DATA_SLOT_COUNT = 15;

    /**
     * Fixed at construction; every action method checks it before acting, so a hijacker's menu
     * cannot drive owner buttons.
     */
    private final AccessMode mode;
    private final Player player;
    private final BlockPos pos;
    private final ContainerLevelAccess access;
    /**
     * Null on the client menu; server-only logic checks for null and does nothing when it is
     * missing.
     */
    @Nullable
    private final CoreBlockEntity shield;

    // ── Access modes ────────────────────────────────────────────────────
    public enum AccessMode {
        /**
         * Chosen by ownership on the server and sent to the client as the first payload field.
         */
        OWNER,
        HIJACK
    }

    /** Maps a module slot index to its column; -1 keeps the slot off-screen. */
    public static int toTier(int slot) {
        // Module slots 0, 1, 3 and 4 map to columns 0, 1, 2 and 3; slot 2 (zone) maps to -1, and
        // the constructor parks it at -10000 so handler indices stay aligned while it is hidden.
        return slot == 2 ? -1 : (slot == 3 ? 2 : (slot == 4 ? 3 : slot));
    }

    // Hijack mode: holds the glint tool; given back when the menu closes
    private final ItemStackHandler hijackInventory = new ItemStackHandler(1);

    // Owner mode
    private final int storageSlotCount;
    /**
     * Menu index of the first module slot, equal to the storage slot count in owner mode; -1 in
     * hijack mode makes isModuleSlot always false.
     */
    private final int moduleSlotOffset;

    // Data slots
    private final PackedContainerData dataSlots;

    /**
     * Filled from the first string of the payload, which writeData fills with the owner's EMC
     * text; empty on the server.
     */
    private final String ownerName;

    /**
     * Holds the fuel count that writeData sends in the first int field; zero on the server.
     */
    private final int titleSlotIndex;
    /**
     * Holds the zone size from the second int field of the payload; zero on the server.
     */
    private final int titleSlotCount;
    /**
     * Holds the pickup-blocked reason from writeData; an empty component means pickup is allowed.
     */
    private final Component title;

    // ── Factory methods ─────────────────────────────────────────────────
    /** Builds a server-side menu around a live Shield Core block entity. */
    public static ShieldModuleMenu fromCore(int containerId, Inventory inventory, CoreBlockEntity be) {
        // Mode is decided from the player opening the menu, so the same core can show owner
        // storage to one player and the hijack slot to another.
        AccessMode m = be.isOwnedBy(inventory.f_35978_)
                ? AccessMode.OWNER : AccessMode.HIJACK;
        // The empty name, zero counts and empty title are placeholders the server never reads; the
        // real values travel to the client only through writeData.
        return new ShieldModuleMenu(containerId, inventory, m, be.getFuelHandler(),
                be.m_58899_(),
                ContainerLevelAccess.m_39289_(be.m_58904_(), be.m_58899_()),
                be, "", 0, 0, Component.m_237119_(), PackedContainerData.wrap(new ShieldDataSync(be)));
    }

    /** A ContainerData that reads live values straight from the Shield Core, so they never go stale. */
    private static final class ShieldDataSync implements ContainerData {
        /**
         * Read on each m_6413_ call, so the values follow the core without a separate update step.
         */
        private final CoreBlockEntity core;

        ShieldDataSync(CoreBlockEntity core) {
            this.core = core;
        }

        /**
         * Each index is recomputed from the zone manager on every read, including the
         * clock-relative timers.
         */
        @Override
        public int m_6413_(int index) {
            // Without a level, server or owner there is no zone to look up, so ACTION_OWNER
            // reports -1 (not starving) and every other index reports 0.
            if (core.m_58904_() == null || core.m_58904_().m_7654_() == null || core.getOwner() == null) {
                // No level, server or owner: nothing to report, and no starvation countdown.
                return index == ACTION_OWNER ? -1 : 0;
            }
            dev.elsazo.data.ZoneManager zm = dev.elsazo.data.ZoneManager.get(core.m_58904_().m_7654_());
            dev.elsazo.data.ZoneState zone = zm.getZone(core.getOwner());

            return switch (index) {
                case ACTION_CHARGE -> core.countFuel();
                // Time left until the zone's next log, clamped to zero once it is due.
                case ACTION_STATUS -> zone == null ? 0 : clampToInt(zone.nextLogAt - zm.now());
                // Time left before starvation while the zone is starving, otherwise -1; an overdue
                // timer clamps to 0 and still counts as starving.
                case ACTION_OWNER -> zone != null && zone.isStarving()
                        ? clampToInt(zone.starveAt - zm.now()) : -1;
                // The 64-bit EMC is split across two ints: the low 32 bits here and the high bits
                // in ACTION_ENERGY; getEnergy joins them.
                case ACTION_TIME -> (int) getEmc(zm);
                case ACTION_ENERGY -> (int) (getEmc(zm) >>> 32);
                // The configured interval between logs, which getTimeLeft reads with a floor of 1.
                case ACTION_LIMIT -> clampToInt(dev.elsazo.CommonConfig.ticksPerLog());
                case ACTION_LEVEL -> zone == null ? 0 : zone.alarmTier;
                case ACTION_TIER -> zone == null ? 0 : zone.wardTier;
                case ACTION_STATE -> zone == null ? 0 : clampToInt(zone.wardHp);
                // Maximum ward integrity, compared with ACTION_STATE in isShieldLocked.
                case ACTION_LOCK -> zone == null ? 0 : clampToInt(WardGuard.getMaxIntegrity(core.m_58904_().m_7654_(), zone));
                // Remaining breach time while the ward is breached, otherwise -1, so a value of 0
                // or more means a breach is in progress.
                case ACTION_RANGE -> zone != null && zone.wardBreachedUntil > zm.now()
                        ? clampToInt(zone.wardBreachedUntil - zm.now()) : -1;
                case ACTION_COOLDOWN -> zone == null ? 0 : AlarmTracker.countAlertedPlayers(zone.ownerId);
                case ACTION_BOOST -> zone == null ? 0 : clampToInt(WardGuard.getRegenStep(core.m_58904_().m_7654_(), zone, zm.now()));
                // Rounds the remaining newbie time up to whole 1200-unit blocks: 1201 left gives
                // (1201 + 1199) / 1200 = 2, and exactly 1200 gives 1.
                case ACTION_SHIELD -> zone != null && NewbieShields.isNewbieActive(zone, zm.now())
                        ? clampToInt((zone.newbieUntil - zm.now() + 1199L) / 1200L) : 0;
                // Sent as 1 or 0 because the data slots only carry ints.
                case ACTION_ACTIVE -> (zone != null && NewbieShields.isNewbieProtecting(zone, zm.now())) ? 1 : 0;
                default -> 0;
            };
        }

        /**
         * BigInteger is capped so a huge balance never wraps when it is split into two ints.
         */
        private long getEmc(dev.elsazo.data.ZoneManager zm) {
            BigInteger emc = dev.elsazo.projecte.EmcKnowledgeManager.getEmcOf(core.m_58904_().m_7654_(), core.getOwner());
            // Any value longer than 62 bits becomes Long.MAX_VALUE, so a larger balance shows as
            // the cap instead of losing its high bits.
            return emc.bitLength() > 62 ? Long.MAX_VALUE : emc.longValue();
        }

        /**
         * Bounds a long to 0..Integer.MAX_VALUE: -5 becomes 0 and 3,000,000,000 becomes
         * 2147483647.
         */
        private static int clampToInt(long value) {
            return (int) Math.max(0, Math.min(Integer.MAX_VALUE, value));
        }

        /**
         * Writes are ignored because every value is derived from the core on read.
         */
        @Override
        public void m_8050_(int index, int value) {}

        @Override
        public int m_6499_() {
            return DATA_SLOT_COUNT;
        }
    }

    /**
     * Client-side factory from a network buffer.
     *
     * <p>Field order must match {@link #writeData}.
     */
    public static ShieldModuleMenu fromBuffer(int containerId, Inventory inventory,
            FriendlyByteBuf buf) {
        // Reads fields in writeData's order, which lands the EMC text in ownerName, the fuel count
        // in titleIndex, the zone size in titleCount and the pickup-blocked reason in title.
        AccessMode m = buf.m_130066_(AccessMode.class);
        BlockPos pos = buf.m_130135_();

        String ownerName = buf.m_130277_();
        int titleIndex = buf.m_130242_();
        int titleCount = buf.m_130242_();
        Component title = buf.m_130238_();

        // The client gets a fresh 64-slot handler, so its storage indices line up with the server
        // only when the core's fuel handler also has 64 slots.
        return new ShieldModuleMenu(containerId, inventory, m, new ItemStackHandler(64), pos,
                ContainerLevelAccess.m_39289_(inventory.f_35978_.m_9236_(), pos), null,
                ownerName, titleIndex, titleCount, title, PackedContainerData.ofSize(DATA_SLOT_COUNT));
    }

    /**
     * Write the menu payload to a network buffer.
     */
    public static void writeData(FriendlyByteBuf buf,
                                 CoreBlockEntity core,
                                 ServerPlayer player) {
        // Builds the payload for fromBuffer; adding, removing or reordering a field here needs the
        // same change there.
        dev.elsazo.data.ZoneManager zm = dev.elsazo.data.ZoneManager.get(player.f_8924_);
        boolean isOwner = core.isOwnedBy(player);

        // Mode is recomputed here rather than taken from the menu, and it matches fromCore's
        // choice because both test isOwnedBy on the same player.
        buf.m_130068_(isOwner ? AccessMode.OWNER : AccessMode.HIJACK);
        buf.m_130064_(core.m_58899_());

        BigInteger emc = core.getOwner() == null
                ? BigInteger.ZERO
                : dev.elsazo.projecte.EmcKnowledgeManager.getEmcOf(player.f_8924_, core.getOwner());
        // Stars are only counted when the owner resolves to an online ServerPlayer; otherwise they
        // count as zero and are left out of the text.
        ServerPlayer owner = core.getOwner() == null ? null
                : dev.elsazo.data.PlayerIdentity.findPlayer(player.f_8924_, core.getOwner());
        BigInteger stars = owner == null ? BigInteger.ZERO
                : dev.elsazo.projecte.PlayerEmcUtil.getPlayerEmc(owner);
        // With an EMC of 1500 and 200 in stars this writes "1500 (+200 in Stars)"; with no stars
        // it writes just "1500".
        buf.m_130070_(stars.signum() > 0 ? emc + " (+" + stars + " in Stars)" : emc.toString());
        buf.m_130130_(core.countFuel());
        dev.elsazo.data.ZoneState zone = core.getOwner() == null ? null : zm.getZone(core.getOwner());
        // Without a zone, the configured base zone size is sent so the client still has a size to
        // show.
        buf.m_130130_(zone == null ? dev.elsazo.CommonConfig.baseZoneSize.get() : zone.zoneSize);
        Component blocked = Component.m_237119_(); // stays empty unless pickup is blocked
        // Only the owner gets a pickup check, so hijackers always receive an empty component here.
        if (isOwner && zone != null) {
            Component why = CoreActions.checkPickup(player, zone);
            if (why != null) {
                blocked = why;
            }
        }
        buf.m_130083_(blocked);
    }

    // ── Construction ────────────────────────────────────────────────────
    /**
     * Shared constructor for both sides. Builds the slot layout, the module bar, and
     * registers the data slots.
     */
    private ShieldModuleMenu(int containerId, Inventory inventory, AccessMode mode,
            IItemHandler inv, BlockPos pos, ContainerLevelAccess access,
            @Nullable CoreBlockEntity shield,
            String ownerName, int titleIndex, int titleCount, Component title, PackedContainerData dataSlots) {
        // Slot order is storage, then modules, then 27 inventory slots, then 9 hotbar slots;
        // isModuleSlot, m_7648_ and hasHijackTool all depend on these index ranges.
        super(dev.elsazo.registry.MenuRegistry.coreMenu.get(), containerId);
        this.dataSlots = dataSlots;
        // Registers the data slots so the menu syncs them to the client, where the accessors below
        // read them.
        this.m_38884_(dataSlots);
        this.mode = mode;
        this.player = inventory.f_35978_;
        this.pos = pos;
        this.access = access;
        this.shield = shield;
        this.ownerName = ownerName;
        this.titleSlotIndex = titleIndex;
        this.titleSlotCount = titleCount;
        this.title = title;

        int invX = 8;
        int invY;

        if (mode == AccessMode.OWNER) {
            // ─ Owner mode ───────────────────────────────────────────────
            this.storageSlotCount = inv.getSlots();

            // Row-major placement: storage slot 17 is row 1, column 1, so it sits at x = 8 + 18 =
            // 26, y = 80 + 18 = 98.
            for (int i = 0; i < storageSlotCount; ++i) {
                int row = i / GRID_COLUMNS;
                int col = i % GRID_COLUMNS;
                this.m_38897_(new SlotItemHandler(inv, i, 8 + col * SLOT_SIZE, STORAGE_Y + row * SLOT_SIZE));
            }

            // Module slots on the Shield Core's module handler; slot 2 is kept off-screen.
            this.moduleSlotOffset = this.f_38839_.size();
            // The client has no block entity and uses a throwaway five-slot handler just so the
            // slot objects exist; the server sends the real contents.
            ItemStackHandler moduleHandler = shield != null ? shield.getModuleHandler() : new ItemStackHandler(MODULE_SLOT_COUNT);
            for (int i = 0; i < MODULE_SLOT_COUNT; ++i) {
                int tier = toTier(i);
                // The hidden zone slot is still added so that menu index moduleSlotOffset + i
                // always maps to handler slot i.
                this.m_38897_(new ModuleSlot(moduleHandler, i,
                        tier < 0 ? -10000 : MODULE_SLOT_X + tier * MODULE_SLOT_SPACING,
                        tier < 0 ? -10000 : MODULE_SLOT_Y));
            }

            invY = PLAYER_INV_Y;
            invX = PLAYER_INV_X;
        } else {
            // ─ Hijack mode ──────────────────────────────────────────────
            this.moduleSlotOffset = -1;
            // Counting the glint slot as storage lets m_7648_ treat index 0 as storage:
            // shift-clicks send the tool to the player inventory and back again.
            this.storageSlotCount = 1;
            this.m_38897_(new SlotItemHandler(hijackInventory, 0, 80, 40) {
                // Only the glint tool may occupy this slot.
                @Override
                public boolean m_5857_(@NotNull ItemStack stack) {
                    // Only items of GlintItem's class are accepted, which is the same test
                    // hasHijackTool and hijack() rely on.
                    return stack.m_41720_() instanceof dev.elsazo.item.GlintItem;
                }

                @Override
                public int m_6641_() {
                    return 1;
                }
            });
            // Hijack mode keeps invX = 8, so its inventory starts farther left than in owner mode.
            invY = HIJACK_INV_Y;
        }

        // Player 3x9 inventory.
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                // Inventory indices 9 to 35 are the main rows; in owner mode row 0 starts at (72,
                // 166).
                this.m_38897_(new Slot(inventory, col + row * 9 + 9, invX + col * SLOT_SIZE, invY + row * SLOT_SIZE));
            }
        }
        // Hotbar
        for (int col = 0; col < 9; ++col) {
            // Hotbar indices 0 to 8 sit one 18 px row below the grid plus the 4 px gap: in owner
            // mode y = 166 + 54 + 4 = 224.
            this.m_38897_(new Slot(inventory, col, invX + col * SLOT_SIZE, invY + 3 * SLOT_SIZE + HOTBAR_GAP));
        }
    }

    // ── Accessors ───────────────────────────────────────────────────────
    public AccessMode getMode() {
        return mode;
    }

    public BlockPos getPos() {
        return pos;
    }

    public String getName() {
        return ownerName;
    }

    public long getEnergy() {
        // Rejoins the two halves. For 5,000,000,000 the high slot holds 1 and the low slot
        // 705032704; the mask keeps a low half with bit 31 set from sign-extending over the high
        // bits.
        return ((long) dataSlots.getCombined(ACTION_ENERGY) << 32) | (dataSlots.getCombined(ACTION_TIME) & 0xFFFFFFFFL);
    }

    public int getCharge() {
        return dataSlots.getCombined(ACTION_CHARGE);
    }

    public int getStatus() {
        return dataSlots.getCombined(ACTION_STATUS);
    }

    public int getTimeLeft() {
        // Floors the synced log interval at 1, so a zero or not-yet-synced value still reads as 1.
        return Math.max(1, dataSlots.getCombined(ACTION_LIMIT));
    }

    public int getEnergyLimit() {
        // Reads the starvation countdown, which is -1 when the zone is not starving.
        return dataSlots.getCombined(ACTION_OWNER);
    }

    public int getLevel() {
        return dataSlots.getCombined(ACTION_LEVEL);
    }

    public int getTier() {
        return dataSlots.getCombined(ACTION_TIER);
    }

    public int getState() {
        return dataSlots.getCombined(ACTION_STATE);
    }

    public int getLock() {
        return dataSlots.getCombined(ACTION_LOCK);
    }

    public int getRange() {
        // Reads the breach countdown, which is -1 when there is no breach.
        return dataSlots.getCombined(ACTION_RANGE);
    }

    public int getCooldown() {
        return dataSlots.getCombined(ACTION_COOLDOWN);
    }

    public int getBoost() {
        return dataSlots.getCombined(ACTION_BOOST);
    }

    public int getShield() {
        // Reads the newbie time rounded up in 1200-unit blocks, 0 when the shield is inactive.
        return dataSlots.getCombined(ACTION_SHIELD);
    }

    public boolean isActive() {
        return dataSlots.getCombined(ACTION_ACTIVE) != 0;
    }

    public boolean isShieldLocked() {
        // Locked when a ward is installed and it is either breached or below full integrity: ward
        // tier 2 with 40 of 100 integrity and no breach still counts as locked.
        return getTier() > 0 && (getRange() >= 0 || getState() < getLock());
    }

    /** Starting slot index of the module slots, or -1 in Hijack mode. */
    public int getModuleOffset() {
        return moduleSlotOffset;
    }

    /** Whether a slot index refers to one of the module slots. */
    public boolean isModuleSlot(int slotIndex) {
        // With 64 storage slots the module slots are indices 64 to 68; in hijack mode the -1
        // offset makes this false for every index.
        return moduleSlotOffset >= 0
                && slotIndex >= moduleSlotOffset
                && slotIndex < moduleSlotOffset + MODULE_SLOT_COUNT;
    }

    public int getTitleSlotCount() {
        return titleSlotCount;
    }

    public Component getTitle() {
        return title;
    }

    public boolean isTitleEmpty() {
        // True when writeData sent an empty component, meaning the owner is not blocked from
        // picking up the core.
        return title.getString().isEmpty();
    }

    public int getStorageSlotCount() {
        return storageSlotCount;
    }

    /** In hijack mode, whether the player has placed a glint tool into the slot. */
    public boolean hasHijackTool() {
        // Index 0 is the glint slot only in hijack mode, so the mode check keeps this from
        // inspecting owner storage.
        return mode == AccessMode.HIJACK && this.f_38839_.get(0).m_7993_().m_41720_() instanceof dev.elsazo.item.GlintItem;
    }

    // ── Menu actions ────────────────────────────────────────────────────
    /**
     * Server-side button handler for Owner mode: {@link #BUTTON_ACTIVATE} picks up the core
     * through {@link CoreActions} and closes the menu, {@link #BUTTON_SETTINGS} toggles the
     * newbie shield.
     */
    @Override
    public boolean m_6366_(@NotNull Player player, int id) {
        // Ownership is checked again against the zone's owner id, not just the menu mode, before
        // the core is picked up; the menu closes only if the pickup succeeds.
        if (id == BUTTON_ACTIVATE && mode == AccessMode.OWNER && player instanceof ServerPlayer sp
                && shield != null && shield.getOwner() != null) {
            dev.elsazo.data.ZoneState zone = dev.elsazo.data.ZoneManager.get(sp.f_8924_).getZone(shield.getOwner());
            if (zone != null && zone.ownerId.equals(dev.elsazo.data.PlayerIdentity.getPlayerUuid(sp))
                    && CoreActions.pickUpCore(sp, zone)) {
                sp.m_6915_();
            }
            // Returning true marks the id as handled even when the pickup was refused.
            return true;
        }
        if (id == BUTTON_SETTINGS && mode == AccessMode.OWNER && player instanceof ServerPlayer sp
                && shield != null && shield.getOwner() != null) {
            dev.elsazo.data.ZoneManager zm = dev.elsazo.data.ZoneManager.get(sp.f_8924_);
            dev.elsazo.data.ZoneState zone = zm.getZone(shield.getOwner());
            if (zone != null && zone.ownerId.equals(dev.elsazo.data.PlayerIdentity.getPlayerUuid(sp))) {
                // Shows the toggle's result message above the hotbar, then plays a sound whose
                // pitch reflects the new state: 1.4 when protection is now on, 0.7 when it is off.
                sp.m_5661_(NewbieShields.toggleNewbieShield(sp.f_8924_, zone, zm.now()), true);
                sp.m_9236_().m_5594_(null, pos, SoundEvents.f_11739_,
                        SoundSource.BLOCKS, 0.6f,
                        NewbieShields.isNewbieProtecting(zone, zm.now()) ? 1.4f : 0.7f);
            }
            return true;
        }
        return false;
    }

    /**
     * Server-side hijack attempt in Hijack mode. Needs the glint tool in the slot; on success
     * the tool may be consumed and the menu closes.
     */
    public void hijack(ServerPlayer sp) {
        // Needs a server-side menu in hijack mode with an owned core; otherwise the call does
        // nothing.
        if (mode != AccessMode.HIJACK || shield == null || shield.getOwner() == null) {
            return;
        }
        if (!hasHijackTool()) {
            sp.m_5661_(Component.m_237115_("message.elsazo.hijack.need_tool"), true);
            return;
        }
        dev.elsazo.data.ZoneManager zm = dev.elsazo.data.ZoneManager.get(sp.f_8924_);
        dev.elsazo.data.ZoneState zone = zm.getZone(shield.getOwner());
        // Stops silently when the zone is gone or the guild check returns true for this target.
        if (zone == null || dev.elsazo.guild.GuildManager.checkNoRaid(sp, zone.ownerId)) {
            return;
        }
        // Hijacking ends the raider's own newbie protection.
        NewbieShields.endNewbieEarly(sp.f_8924_, dev.elsazo.data.PlayerIdentity.getPlayerUuid(sp));
        // A non-null result from hijackCore counts as success; only then is the tool possibly
        // consumed and the menu closed.
        if (CoreActions.hijackCore(sp, zone) != null) {
            if (dev.elsazo.CommonConfig.toolConsumed.get()) {
                // Tool consumption is decided by config; if the tool is kept, m_6877_ gives it
                // back when the menu closes.
                hijackInventory.setStackInSlot(0, ItemStack.f_41583_);
            }
            sp.m_6915_();
        }
    }

    /**
     * The lock check runs before the carried-module path so a locked shield or reinforce slot
     * rejects every click type, including installs.
     */
    @Override
    public void m_150399_(int slotId, int mouseButton, @NotNull ClickType type, @NotNull Player player) {
        // The shield and reinforce slots cannot be touched while the shield is locked.
        if (isModuleSlot(slotId)
                && ((slotId - moduleSlotOffset == 0)
                || (slotId - moduleSlotOffset == 3))
                && isShieldLocked()) {
            // The client returns too, so its slot prediction stays in step with the server's
            // refusal.
            if (player instanceof ServerPlayer sp) {
                sp.m_5661_(Component.m_237115_(
                        "message.elsazo.module.shield_locked"), true);
                sp.m_9236_().m_5594_(null, pos, SoundEvents.f_11748_,
                        SoundSource.BLOCKS, 0.6f, 1.1f);
            }
            // Offsets 0 and 3 are the shield and reinforce slots.
            return;
        }
        // A carried module goes through installModule instead of the normal slot path.
        if (isModuleSlot(slotId)
                && player instanceof ServerPlayer sp
                && !m_142621_().m_41619_()
                && (type == ClickType.PICKUP || type == ClickType.PICKUP_ALL || type == ClickType.QUICK_MOVE)) {
            // installModule splits one item off this carried stack, so the cursor shrinks by one
            // module per click.
            ItemStack src = m_142621_();
            if (installModule(sp, slotId - moduleSlotOffset, src)) {
                // Only an emptied cursor is cleared; a partial stack stays on the cursor for the
                // next install.
                if (src.m_41619_()) {
                    m_142503_(ItemStack.f_41583_);
                }
            }
            // Returning here, even on failure, keeps the normal slot logic from handling the
            // click.
            return;
        }
        // The client and every non-module click go through the normal slot handling.
        super.m_150399_(slotId, mouseButton, type, player);
    }

    /**
     * Installs one module into the indicated slot.
     *
     * @return true if the module was accepted and installed.
     */
    private boolean installModule(ServerPlayer sp, int index, ItemStack incoming) {
        // Null on the client menu, so installation only happens on the server.
        if (shield == null) {
            return false;
        }
        ModuleItem.ModuleType expected = ModuleItem.slotOf(incoming);
        // A slot index doubles as a ModuleType ordinal: 0 shield, 1 alarm, 2 zone, 3 reinforce, 4
        // camo.
        ModuleItem.ModuleType slotType = ModuleItem.ModuleType.values()[index];
        if (expected == null || expected != slotType) {
            sp.m_5661_(Component.m_237110_(
                    "message.elsazo.module.wrong_slot",
                    Component.m_237115_(
                            "gui.elsazo.core.slot." + slotType.name().toLowerCase(Locale.ROOT))), true);
            return false;
        }
        // Repeats the lock check because m_7648_ reaches this method without going through
        // m_150399_.
        if ((index == 0 || index == 3) && isShieldLocked()) {
            sp.m_5661_(Component.m_237115_(
                    "message.elsazo.module.shield_locked"), true);
            return false;
        }
        // Both camo-family modules are tier 1, so the slot holds only one of them, and the ward
        // requirement depends on which one is offered.
        if (index == 4) {
            if (shield.getModuleTier(4) > 0) {
                sp.m_5661_(Component.m_237115_(
                        "message.elsazo.module.camo_slot_taken"), true);
                return false;
            }
            boolean selfDefense = incoming.m_41720_() instanceof ModuleItem module
                    && module.getModuleType() == ModuleItem.ModuleTier.SELF_DEFENSE;
            // Self defense needs at least ward tier 1; camouflage needs ward tier 3.
            if (selfDefense && shield.getModuleTier(0) < 1) {
                sp.m_5661_(Component.m_237115_(
                        "message.elsazo.module.defense_needs_ward"), true);
                return false;
            }
            if (!selfDefense && shield.getModuleTier(0) < 3) {
                sp.m_5661_(Component.m_237115_(
                        "message.elsazo.module.camo_needs_ward3"), true);
                return false;
            }
        }
        int current = shield.getModuleTier(index);
        int incomingTier = ModuleItem.tierOf(incoming);
        // Tiers must go up one at a time, except that ward 4 may go straight over ward 2 or 3:
        // with ward 1 installed, WARD_3 is rejected with "need tier 2", and WARD_1 is rejected as
        // already installed.
        boolean islandReplacement = incomingTier == 4 && index == 0 && (current == 2 || current == 3);
        if (!islandReplacement && incomingTier != current + 1) {
            if (incomingTier <= current) {
                sp.m_5661_(Component.m_237110_(
                        "message.elsazo.module.already", incoming.m_41786_()), true);
            } else {
                sp.m_5661_(Component.m_237110_(
                        "message.elsazo.module.need_tier", incomingTier - 1), true);
            }
            return false;
        }
        // Install one item taken from the stack.
        ItemStack previous = shield.getModuleHandler().getStackInSlot(index).m_41777_();
        // Takes one item out of the incoming stack, which also empties a stack of one so the
        // callers can clear the cursor or slot.
        ItemStack installed = incoming.m_41620_(1);
        shield.getModuleHandler().setStackInSlot(index, installed);
        // Replacing a tier 3 ward with ward 4 hands the old module back.
        if (islandReplacement && current == 3 && !previous.m_41619_()) {
            sp.m_150109_().m_150079_(previous);
        }
        // Apply the new module set to the core.
        CoreActions.applyCoreUpgrades(sp.f_8924_, shield, sp);
        sp.m_5661_(Component.m_237110_(
                "message.elsazo.module.installed", installed.m_41786_()), false);
        sp.m_9236_().m_5594_(null, shield.m_58899_(),
                SoundEvents.f_11739_,
                SoundSource.BLOCKS, 1f, 1.2f);
        sp.m_9236_().m_5594_(null, shield.m_58899_(),
                SoundEvents.f_11671_,
                SoundSource.BLOCKS, 0.4f, 1.6f);
        // Pushes the changed slots to the client at once.
        m_38946_();
        return true;
    }

    /**
     * Gives back a fresh item for each registered module of the same family below the removed
     * tier: removing WARD_3 returns WARD_1 and WARD_2, and a removed tier 1 returns nothing.
     */
    private static void returnModules(ServerPlayer sp, ItemStack removed) {
        if (!(removed.m_41720_() instanceof ModuleItem module)) {
            return;
        }
        for (var reg : dev.elsazo.registry.ItemRegistry.items.getEntries()) {
            // WARD_4 counts as stopping at 3, so removing it returns WARD_1 and WARD_2 but not
            // WARD_3.
            int maximum = module.getModuleType() == ModuleItem.ModuleTier.WARD_4
                    ? 3
                    : module.getTier();
            if (reg.get() instanceof ModuleItem other
                    && other.getSlotType() == module.getSlotType()
                    && other.getTier() < maximum) {
                sp.m_150109_().m_150079_(new ItemStack(other));
            }
        }
    }

    /**
     * Module slot: modules can only be removed, never placed via direct click.
     * Installation happens via {@link ShieldModuleMenu#installModule}; attempting to place a
     * module directly from the carried cursor is intercepted and routed there.
     */
    private final class ModuleSlot extends net.minecraftforge.items.SlotItemHandler {
        /**
         * Handler slot index, which is also the ModuleType ordinal of the family this slot holds.
         */
        private final int index;

        ModuleSlot(IItemHandler inv, int index, int x, int y) {
            super(inv, index, x, y);
            this.index = index;
        }

        /**
         * Refusing every placement stops drags and other vanilla placement paths; modules only go
         * in through installModule.
         */
        @Override
        public boolean m_5857_(@NotNull ItemStack stack) {
            return false;
        }

        @Override
        public int m_6641_() {
            // A module slot holds a single module.
            return 1;
        }

        /**
         * Slots 2 (zone) and 3 (reinforce) can never be taken out; slot 0 (shield) can only be
         * taken while the shield is unlocked.
         */
        @Override
        public boolean m_8010_(@NotNull Player player) {
            // Zone and reinforce modules stay in; the shield module stays while the shield is locked.
            if (index == 2 || index == 3) {
                return false;
            }
            return !((index == 0 || index == 3) && isShieldLocked());
        }

        @Override
        public void m_142406_(@NotNull Player player, @NotNull ItemStack stack) {
            // On the server, after the normal take, the lower tiers are returned and the core's
            // upgrades recomputed, so the removal takes effect on the core straight away.
            super.m_142406_(player, stack);
            if (shield != null && player instanceof ServerPlayer sp) {
                returnModules(sp, stack);
                CoreActions.applyCoreUpgrades(sp.f_8924_, shield, sp);
                sp.m_5661_(Component.m_237110_(
                        "message.elsazo.module.removed", stack.m_41786_()), true);
                sp.m_9236_().m_5594_(null, shield.m_58899_(), SoundEvents.f_11738_,
                        SoundSource.BLOCKS, 1f, 1f);
            }
        }
    }

    /**
     * Runs on both sides, but only the server gives the tool back, so it is not given twice.
     */
    @Override
    public void m_6877_(@NotNull Player player) {
        super.m_6877_(player);
        if (mode == AccessMode.HIJACK && !player.m_9236_().f_46443_) {
            // The slot is cleared after the tool is given back so the handler no longer holds it.
            ItemStack glint = hijackInventory.getStackInSlot(0);
            if (!glint.m_41619_()) {
                player.m_150109_().m_150079_(glint);
                hijackInventory.setStackInSlot(0, ItemStack.f_41583_);
            }
        }
    }

    /**
     * Keeps the menu open only while the core block still stands at pos and the player's squared
     * distance to its centre is at most 64, within 8 blocks; the trailing true is the result used
     * when the access has no level.
     */
    @Override
    public boolean m_6875_(@NotNull Player player) {
        return access.m_39299_((level, pos) -> level.m_8055_(pos).m_60713_(dev.elsazo.registry.BlockRegistry.coreBlock.get())
                        && player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= 64.0,
                true);
    }

    /**
     * Shift-click module logic:
     * <ul>
     *   <li>Module slot → player inventory.</li>
     *   <li>Module from the player inventory → its module slot.</li>
     *   <li>Storage → player inventory, player inventory → storage.</li>
     * </ul>
     */
    @Override
    public @NotNull ItemStack m_7648_(@NotNull Player player, int index) {
        // Returning an empty stack ends the caller's repeated shift-click; returning the snapshot
        // lets it try again.
        Slot slot = this.f_38839_.get(index);
        if (!slot.m_6657_()) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = slot.m_7993_();
        ItemStack snapshot = stack.m_41777_();

        if (isModuleSlot(index)) {
            // Sends the module to the slots after the module bar, searching from the end, and only
            // if the slot allows taking; if it cannot move, nothing changes.
            if (!slot.m_8010_(player) || !this.m_38903_(stack, moduleSlotOffset + MODULE_SLOT_COUNT, this.f_38839_.size(), true)) {
                return ItemStack.f_41583_;
            }
            // Clearing the slot and then calling m_142406_ with the snapshot runs the same
            // return-modules and upgrade logic as a normal take.
            slot.m_5852_(ItemStack.f_41583_);
            slot.m_142406_(player, snapshot);
            return ItemStack.f_41583_;
        } else if (mode == AccessMode.OWNER && index >= storageSlotCount && stack.m_41720_() instanceof ModuleItem
                && player instanceof ServerPlayer sp) {
            ModuleItem.ModuleType slotType = ModuleItem.slotOf(stack);
            if (slotType != null && installModule(sp, slotType.ordinal(), stack)) {
                if (stack.m_41619_()) {
                    slot.m_5852_(ItemStack.f_41583_);
                } else {
                    // A stack with modules left over is only marked changed, so the remaining
                    // items stay in the inventory slot.
                    slot.m_6654_();
                }
            }
            return ItemStack.f_41583_;
        }

        boolean moved;
        // In hijack mode storage is just the glint slot, so the tool moves between it and the
        // player inventory and no other item is accepted there.
        if (index < storageSlotCount) {
            // storage -> player inventory
            moved = this.m_38903_(stack, storageSlotCount, this.f_38839_.size(), true);
        } else {
            // player inventory -> storage
            moved = this.m_38903_(stack, 0, storageSlotCount, false);
        }

        if (!moved) {
            return ItemStack.f_41583_;
        }
        if (stack.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        // Returning the pre-move copy signals that something moved.
        return snapshot;
    }
}
