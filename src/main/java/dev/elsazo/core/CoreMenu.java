/*
 * Builds the container menu for a core block in one of two layouts, chosen by whether the viewer
 * owns the core: the owner sees the core storage, five module slots and their own inventory, while
 * anyone else sees a single hijack-tool slot and their inventory. On the server, server() wires in
 * the real storage and a LiveData view that recomputes fifteen values from the EMC registry on
 * every read. writeExtra sends the mode, position and one-off display info, which fromNetwork
 * reads back on the client into a placeholder storage and a client-side WideData. Client getters
 * read the synced values, and shieldLocked combines three of them to decide when module slots 0
 * and 3 freeze. Module slots take items only through tryInstall, reached from a carried-item click
 * or a shift-click, and removing a module runs returnLowerTiers plus a module sync.
 */
package dev.elsazo.core;

import dev.elsazo.CommonConfig;
import dev.elsazo.data.EmcRegistry;
import dev.elsazo.item.HijackToolItem;
import dev.elsazo.network.WideData;
import dev.elsazo.projecte.KnowledgeSync;
import dev.elsazo.registry.ModBlocks;
import dev.elsazo.registry.ModItems;
import dev.elsazo.registry.ModMenus;

import java.math.BigInteger;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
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

/** The core inventory, live sync data and owner-side module install rules. */
public class CoreMenu extends AbstractContainerMenu {
    /**
     * Button ids handled by m_6366_; both act only in OWNER mode on the server.
     */
    public static final int BUTTON_PICKUP = 0;
    public static final int BUTTON_NEWBIE = 1;

    public static final int SLOT_SIZE = 18;
    public static final int STORAGE_COLUMNS = 16;
    public static final int OWNER_WIDTH = 8 + STORAGE_COLUMNS * SLOT_SIZE + 8; // = 304
    public static final int STORAGE_Y = 80;
    public static final int OWNER_INV_X = 72;
    public static final int OWNER_INV_Y = 166;
    public static final int HIJACK_INV_Y = 100;

    /**
     * Horizontal step between module slots is 26 pixels, so visible column 3 sits at x = 200 + 3 *
     * 26 = 278.
     */
    public static final int MODULE_SLOT_PITCH = SLOT_SIZE + 8;
    public static final int MODULE_SLOT_COUNT = 5;
    public static final int MODULE_VISIBLE = 4;             // slot 2 is placed off-screen
    public static final int MODULE_SLOT_Y = 28;
    public static final int MODULE_SLOT_X0 = 200;
    public static final int MODULE_CAPTION_Y = 17;
    public static final int BUTTON_ROW_Y = 52;

    /**
     * Indices into the synced data: LiveData computes each one on the server and the getters below
     * read them on the client. DATA_COUNT must stay one past the highest index because LiveData
     * and WideData.client both size themselves from it.
     */
    public static final int DATA_LOGS = 0;
    public static final int DATA_TICKS_TO_LOG = 1;
    public static final int DATA_STARVE_LEFT = 2;
    public static final int DATA_EMC_LO = 3;
    public static final int DATA_EMC_HI = 4;
    public static final int DATA_TICKS_PER_LOG = 5;
    public static final int DATA_ALARM = 6;
    public static final int DATA_WARD_TIER = 7;
    public static final int DATA_WARD_HP = 8;
    public static final int DATA_WARD_MAX = 9;
    public static final int DATA_WARD_BREACH_LEFT = 10;   // -1 when not breached, else ticks until the breach ends
    public static final int DATA_ALARM_ACTIVE = 11;       // intruders inside
    public static final int DATA_WARD_REGEN = 12;         // the ward's current regen in HP per minute
    public static final int DATA_NEWBIE_MIN = 13;         // minutes left on a running new-player shield
    public static final int DATA_NEWBIE_ON = 14;          // 1 when the shield is active
    public static final int DATA_COUNT = 15;

    /**
     * Maps a module index to its visible column: 0→0, 1→1, 3→2, 4→3, and 2→-1, which the
     * constructor turns into an off-screen position. Any other index is returned unchanged.
     */
    public static int moduleColumn(int index) {
        return index == 2 ? -1 : index == 3 ? 2 : index == 4 ? 3 : index;
    }

    public enum Mode {OWNER, HIJACK}

    private final Mode mode;
    private final Player player;
    private final BlockPos pos;
    private final ContainerLevelAccess access;
    @Nullable
    private final CoreBlockEntity core;

    /**
     * Per-menu holder for the hijack tool that lives only as long as this menu, which is why
     * m_6877_ hands its content back to the player.
     */
    private final ItemStackHandler toolSlot = new ItemStackHandler(1);
    /**
     * Count of core-side slots at the start of the slot list: the storage size in OWNER mode, or 1
     * (the tool slot) in HIJACK mode. Quick-move uses it as the boundary against the player's
     * slots.
     */
    private final int coreSlots;
    /**
     * Slot-list index of the first module slot, or -1 in HIJACK mode, which makes isModuleSlot
     * false for every index.
     */
    private final int moduleStart;
    private final WideData data;
    /**
     * emcDisplay, logs, zoneSize and pickupBlocked are open-packet snapshots on the client; the
     * server-side menu holds "", 0, 0 and an empty component for them.
     */
    private final String emcDisplay;
    private final int logs;
    private final int zoneSize;
    private final Component pickupBlocked;

    /** Server-side open, backed by the core's storage and live data. */
    public static CoreMenu server(int windowId, Inventory inv, CoreBlockEntity core) {
        // The mode is fixed when the menu opens; the owner-only button actions re-check ownership
        // against the registry record instead of relying on it.
        Mode mode = core.isOwner(inv.f_35978_) ? Mode.OWNER : Mode.HIJACK;
        return new CoreMenu(windowId, inv, mode, core.storage(), core.m_58899_(),
                ContainerLevelAccess.m_39289_(core.m_58904_(), core.m_58899_()),
                core, "", 0, 0, Component.m_237119_(), WideData.of(new LiveData(core)));
    }

    /**
     * Computes every value on demand from the block entity and the EMC registry, so nothing is
     * cached and each read reflects current server state.
     */
    private static final class LiveData implements ContainerData { // server side, read live
        private final CoreBlockEntity core;

        LiveData(CoreBlockEntity core) {
            this.core = core;
        }

        @Override
        public int m_6413_(int index) {
            // Without a level, server or owner no record can be looked up. Starvation then reports
            // -1, the same as the not-starving case, and every other index reports 0.
            if (core.m_58904_() == null || core.m_58904_().m_7654_() == null || core.owner() == null)
                return index == DATA_STARVE_LEFT ? -1 : 0;
            EmcRegistry registry = EmcRegistry.get(core.m_58904_().m_7654_());
            var r = registry.getCore(core.owner());
            return switch (index) {
                case DATA_LOGS -> core.countFuel();
                // Tick counts are differences against registry.now() clamped to zero or above, so
                // an overdue deadline reads 0 instead of a negative number.
                case DATA_TICKS_TO_LOG -> r == null ? 0 : clamp(r.nextLogTick - registry.now());
                case DATA_STARVE_LEFT -> r != null && r.isStarving()
                        ? clamp(r.starvationDeadlineTick - registry.now()) : -1;
                // EMC is split across two 32-bit slots. For example, 5,000,000,000 sends hi = 1
                // and lo = 705,032,704, which liveEmc joins back together.
                case DATA_EMC_LO -> (int) emc(registry);
                case DATA_EMC_HI -> (int) (emc(registry) >>> 32);
                case DATA_TICKS_PER_LOG -> clamp(CommonConfig.ticksPerLog());
                case DATA_ALARM -> r == null ? 0 : r.alarmTier;
                case DATA_WARD_TIER -> r == null ? 0 : r.wardTier;
                case DATA_WARD_HP -> r == null ? 0 : clamp(r.wardHp);
                case DATA_WARD_MAX -> r == null ? 0 : clamp(WardService.maxHp(core.m_58904_().m_7654_(), r));
                // -1 is returned directly, outside clamp, as the not-breached marker; shieldLocked
                // treats any value of 0 or more as breached.
                case DATA_WARD_BREACH_LEFT -> r != null && r.wardBreachedUntilTick > registry.now()
                        ? clamp(r.wardBreachedUntilTick - registry.now()) : -1;
                case DATA_ALARM_ACTIVE -> r == null ? 0 : AlarmService.intrudersInside(r.owner);
                case DATA_WARD_REGEN -> r == null ? 0
                        : clamp(WardService.regenPerMinuteNow(core.m_58904_().m_7654_(), r, registry.now()));
                case DATA_NEWBIE_MIN -> r != null && NewPlayerShield.running(r, registry.now())
                        ? clamp((r.newPlayerShieldUntil - registry.now() + 20L * 60 - 1) / (20L * 60)) : 0;
                case DATA_NEWBIE_ON -> r != null && NewPlayerShield.active(r, registry.now()) ? 1 : 0;
                default -> 0;
            };
        }

        /**
         * Caps the value at Long.MAX_VALUE once it needs more than 62 bits, so splitting the long
         * into the two data slots never wraps.
         */
        private long emc(EmcRegistry registry) {
            BigInteger v = KnowledgeSync.readEmc(core.m_58904_().m_7654_(), core.owner());
            return v.bitLength() > 62 ? Long.MAX_VALUE : v.longValue();
        }

        /**
         * Pins a long into 0..Integer.MAX_VALUE so the int cast never overflows into a negative
         * data value.
         */
        private static int clamp(long v) {
            return (int) Math.max(0, Math.min(Integer.MAX_VALUE, v));
        }

        @Override
        public void m_8050_(int index, int value) { // server-owned
        }

        @Override
        public int m_6499_() {
            return DATA_COUNT;
        }
    }

    /** Client open: mode, position and static info arrive in the open packet. */
    public static CoreMenu fromNetwork(int windowId, Inventory inv, FriendlyByteBuf buf) {
        // Reads must follow the exact order writeExtra writes: mode, position, EMC text, log
        // count, zone size, then the pickup-blocked text.
        Mode mode = buf.m_130066_(Mode.class);
        BlockPos pos = buf.m_130135_();
        String emc = buf.m_130277_();
        int logs = buf.m_130242_();
        int zone = buf.m_130242_();
        Component blocked = buf.m_130238_();
        // The 64-slot placeholder gives the client 64 storage slots. Slots are matched by list
        // position across the two sides, so the server storage needs the same count for indices to
        // line up. No block entity exists here, so core is null and the core-dependent actions do
        // nothing on the client.
        return new CoreMenu(windowId, inv, mode, new ItemStackHandler(64), pos,
                ContainerLevelAccess.m_39289_(inv.f_35978_.m_9236_(), pos), null, emc, logs, zone,
                blocked, WideData.client(DATA_COUNT));
    }

    /** Server side: writes the open packet that fromNetwork reads. */
    public static void writeExtra(FriendlyByteBuf buf, CoreBlockEntity core, ServerPlayer viewer) {
        EmcRegistry registry = EmcRegistry.get(viewer.f_8924_);
        boolean owner = core.isOwner(viewer);
        buf.m_130068_(owner ? Mode.OWNER : Mode.HIJACK);
        buf.m_130064_(core.m_58899_());
        // Banked EMC plus whatever the online owner holds in Stars.
        BigInteger emc = core.owner() == null ? BigInteger.ZERO : KnowledgeSync.readEmc(viewer.f_8924_, core.owner());
        var ownerOnline = core.owner() == null ? null : dev.elsazo.data.Identity.find(viewer.f_8924_, core.owner());
        // Stars count only when Identity.find returns a player for the owner; otherwise they are
        // zero and the text is the bare EMC number. For example, EMC 1000 with 250 in Stars gives
        // "1000 (+250 in Stars)".
        BigInteger stars = ownerOnline == null ? BigInteger.ZERO : dev.elsazo.projecte.StarEmc.held(ownerOnline);
        buf.m_130070_(stars.signum() > 0 ? emc + " (+" + stars + " in Stars)" : emc.toString());
        buf.m_130130_(core.countFuel());
        var record = core.owner() == null ? null : registry.getCore(core.owner());
        // Without a registry record, the zone size falls back to the configured base size.
        buf.m_130130_(record == null ? ((Integer) CommonConfig.baseZoneSize.get()) : record.zoneSize);
        // An empty component means pickup is allowed, and pickupAvailable on the client tests for
        // exactly this empty text; non-owners always get it empty.
        Component blocked = Component.m_237119_();
        if (owner && record != null) {                          // drive the UI off CoreService's one rule
            Component reason = CoreService.pickupBlockedReason(viewer, record);
            if (reason != null) blocked = reason;
        }
        buf.m_130083_(blocked);
    }

    private CoreMenu(int windowId, Inventory inv, Mode mode, IItemHandler storage, BlockPos pos,
                     ContainerLevelAccess access, @Nullable CoreBlockEntity core, String emcDisplay,
                     int logs, int zoneSize, Component pickupBlocked, WideData data) {
        super(ModMenus.CORE.get(), windowId);
        this.data = data;
        m_38884_(data); // registered before the slots
        this.mode = mode;
        this.player = inv.f_35978_;
        this.pos = pos;
        this.access = access;
        this.core = core;
        this.emcDisplay = emcDisplay;
        this.logs = logs;
        this.zoneSize = zoneSize;
        this.pickupBlocked = pickupBlocked;

        // HIJACK mode keeps the player inventory at x = 8, while OWNER mode moves it to
        // OWNER_INV_X.
        int invX = 8, invY;
        if (mode == Mode.OWNER) {
            this.coreSlots = storage.getSlots();
            for (int i = 0; i < coreSlots; i++) {
                // Storage fills a 16-column grid row by row, so storage slot 17 is column 1, row
                // 1, at x = 26, y = 98.
                int col = i % STORAGE_COLUMNS, row = i / STORAGE_COLUMNS;
                m_38897_(new SlotItemHandler(storage, i, 8 + col * SLOT_SIZE, STORAGE_Y + row * SLOT_SIZE));
            }
            // Module slots follow the storage immediately, so moduleStart equals the storage slot
            // count.
            this.moduleStart = f_38839_.size();
            // Falls back to a fresh five-slot handler when core is null, so the client still
            // builds matching module slots.
            IItemHandler modules = core != null ? core.modules() : new ItemStackHandler(MODULE_SLOT_COUNT);
            for (int i = 0; i < MODULE_SLOT_COUNT; i++) {
                int col = moduleColumn(i);
                m_38897_(new ModuleSlot(modules, i,
                        col < 0 ? -10000 : MODULE_SLOT_X0 + col * MODULE_SLOT_PITCH, col < 0 ? -10000 : MODULE_SLOT_Y));
            }
            invX = OWNER_INV_X;
            invY = OWNER_INV_Y;
        } else {
            this.moduleStart = -1;
            // In HIJACK mode the tool slot is the only core-side slot, so coreSlots = 1 sets the
            // quick-move boundary right after it.
            this.coreSlots = 1;
            m_38897_(new SlotItemHandler(toolSlot, 0, 80, 40) { // the hijack tool slot
                @Override
                public boolean m_5857_(@NotNull ItemStack stack) {
                    // Only HijackToolItem stacks fit, and m_6641_ below caps the slot at one item.
                    return stack.m_41720_() instanceof HijackToolItem;
                }

                @Override
                public int m_6641_() {
                    return 1;
                }
            });
            invY = HIJACK_INV_Y;
        }

        // Player main inventory uses container indices 9-35 in three rows of nine; the hotbar
        // (0-8) follows on its own row 58 pixels below the first row, which is three 18-pixel rows
        // plus a 4-pixel gap.
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                m_38897_(new Slot(inv, col + row * 9 + 9, invX + col * SLOT_SIZE, invY + row * SLOT_SIZE));
        for (int col = 0; col < 9; col++)
            m_38897_(new Slot(inv, col, invX + col * SLOT_SIZE, invY + 54 + 4));
    }

    public Mode mode() {
        return mode;
    }

    public BlockPos pos() {
        return pos;
    }

    public String emcDisplay() {
        return emcDisplay;
    }

    /** The owner's EMC, synced live from the server. */
    public long liveEmc() {
        // Joins the two halves back together. Masking lo with 0xFFFFFFFF keeps its sign bit from
        // filling the high word; for example, 3,000,000,000 has a negative lo int that would
        // otherwise corrupt the result.
        return ((long) data.value(DATA_EMC_HI) << 32) | (data.value(DATA_EMC_LO) & 0xFFFFFFFFL);
    }

    public int logs() {
        return data.value(DATA_LOGS);
    }

    public int ticksToNextLog() {
        return data.value(DATA_TICKS_TO_LOG);
    }

    public int ticksPerLog() {
        // Never below 1, so callers can divide by it even when the synced value is 0.
        return Math.max(1, data.value(DATA_TICKS_PER_LOG));
    }

    public int starvationTicksLeft() {
        return data.value(DATA_STARVE_LEFT);
    }

    public int alarmTier() {
        return data.value(DATA_ALARM);
    }

    public int wardTier() {
        return data.value(DATA_WARD_TIER);
    }

    public int wardHp() {
        return data.value(DATA_WARD_HP);
    }

    public int wardMax() {
        return data.value(DATA_WARD_MAX);
    }

    public int wardBreachTicksLeft() {
        return data.value(DATA_WARD_BREACH_LEFT);
    }

    public int intrudersInside() {
        return data.value(DATA_ALARM_ACTIVE);
    }

    public int wardRegenPerMinute() {
        return data.value(DATA_WARD_REGEN);
    }

    public int newbieMinutesLeft() {
        return data.value(DATA_NEWBIE_MIN);
    }

    public boolean newbieOn() {
        return data.value(DATA_NEWBIE_ON) != 0;
    }

    /** Shield slots lock while the ward is breached or below full HP. */
    public boolean shieldLocked() {
        // Locked only when a ward is installed (tier above 0) and either a breach is running (any
        // value other than the -1 marker) or HP is below max. For example, tier 2 with 90 of 100
        // HP is locked, while tier 0 is never locked.
        return wardTier() > 0 && (wardBreachTicksLeft() >= 0 || wardHp() < wardMax());
    }

    public int moduleStart() {
        return moduleStart;
    }

    public boolean isModuleSlot(int index) {
        // True for the five consecutive slot indices starting at moduleStart, and always false in
        // HIJACK mode because moduleStart is -1.
        return moduleStart >= 0 && index >= moduleStart && index < moduleStart + MODULE_SLOT_COUNT;
    }

    public int zoneSize() {
        return zoneSize;
    }

    public Component pickupBlocked() {
        return pickupBlocked;
    }

    public boolean pickupAvailable() {
        // Pickup counts as available exactly when the blocked-reason text is empty.
        return pickupBlocked.getString().isEmpty();
    }

    public int coreSlotCount() {
        return coreSlots;
    }

    public boolean hasHijackTool() {
        // Reads slot 0, which is the tool slot in HIJACK mode, and returns false in any other
        // mode.
        return mode == Mode.HIJACK && f_38839_.get(0).m_7993_().m_41720_() instanceof HijackToolItem;
    }

    @Override
    public boolean m_6366_(@NotNull Player p, int id) {
        // Acts only on the server in OWNER mode. The registry record's owner is compared with the
        // clicking player's identity again, and m_6915_ runs only if CoreService.pickup reports
        // success.
        if (id == BUTTON_PICKUP && mode == Mode.OWNER && p instanceof ServerPlayer sp
                && core != null && core.owner() != null) {
            var record = dev.elsazo.data.EmcRegistry.get(sp.f_8924_).getCore(core.owner());
            if (record != null && record.owner.equals(dev.elsazo.data.Identity.uuid(sp)) && CoreService.pickup(sp, record)) {
                sp.m_6915_();
            }
            // Returns true once the id and mode match, even if the checks fail or pickup is
            // refused; any other id or mode falls through to false.
            return true;
        }
        if (id == BUTTON_NEWBIE && mode == Mode.OWNER && p instanceof ServerPlayer toggler
                && core != null && core.owner() != null) {
            var registry = dev.elsazo.data.EmcRegistry.get(toggler.f_8924_);
            var record = registry.getCore(core.owner());
            if (record != null && record.owner.equals(dev.elsazo.data.Identity.uuid(toggler))) {
                toggler.m_5661_(dev.elsazo.core.NewPlayerShield.toggle(toggler.f_8924_, record, registry.now()), true);
                // Plays a higher pitch when the toggle left the shield active and a lower pitch
                // when it is now off.
                toggler.m_9236_().m_5594_(null, pos, net.minecraft.sounds.SoundEvents.f_11739_,
                        net.minecraft.sounds.SoundSource.BLOCKS, 0.6F,
                        dev.elsazo.core.NewPlayerShield.active(record, registry.now()) ? 1.4F : 0.7F);
            }
            return true;
        }
        return false;
    }

    /**
     * Checks run in order: HIJACK mode with a known owner, a tool in the slot, a registry record,
     * then the guild rule. Each failure stops before anything changes, and only the missing tool
     * gets a message from this method.
     */
    public void confirmHijack(ServerPlayer raider) {
        if (mode != Mode.HIJACK || core == null || core.owner() == null) return;
        if (!hasHijackTool()) {
            raider.m_5661_(Component.m_237115_("message.elsazo.hijack.need_tool"), true);
            return;
        }
        var record = dev.elsazo.data.EmcRegistry.get(raider.f_8924_).getCore(core.owner());
        if (record == null || dev.elsazo.guild.GuildService.refuseRaid(raider, record.owner)) return;
        // Raiding ends the raider's own new-player shield.
        dev.elsazo.core.NewPlayerShield.end(raider.f_8924_, dev.elsazo.data.Identity.uuid(raider));
        // The raider's shield has already ended by this point, even if hijack returns null. Only a
        // non-null result consumes the tool (when configured) and calls m_6915_.
        BigInteger taken = CoreService.hijack(raider, record);
        if (taken != null) {
            if (CommonConfig.toolConsumed.get()) {
                toolSlot.setStackInSlot(0, ItemStack.f_41583_);
            }
            raider.m_6915_();
        }
    }

    @Override
    public void m_150399_(int slotId, int button, @NotNull ClickType type, @NotNull Player p) {
        // While the shield is locked, clicks on module slots 0 and 3 are swallowed entirely on
        // both sides; only the server sends the message and sound.
        if (isModuleSlot(slotId) && (slotId - moduleStart == 0 || slotId - moduleStart == 3)
                && shieldLocked()) {
            if (p instanceof ServerPlayer sp) {
                sp.m_5661_(Component.m_237115_("message.elsazo.module.shield_locked"), true);
                sp.m_9236_().m_5594_(null, pos, net.minecraft.sounds.SoundEvents.f_11748_,
                        net.minecraft.sounds.SoundSource.BLOCKS, 0.6F, 1.1F);
            }
            return;
        }
        // Placing a carried module into a module slot installs it through tryInstall on the server.
        if (isModuleSlot(slotId) && p instanceof ServerPlayer sp && !m_142621_().m_41619_()
                && (type == ClickType.PICKUP || type == ClickType.PICKUP_ALL
                        || type == ClickType.QUICK_MOVE)) {
            // tryInstall splits one item off the carried stack, and the carried stack is set to
            // empty once that empties it. The method returns whether or not the install succeeded,
            // so super.m_150399_ never runs for these clicks.
            ItemStack carried = m_142621_();
            if (tryInstall(sp, slotId - moduleStart, carried) && carried.m_41619_())
                m_142503_(ItemStack.f_41583_);
            return;
        }
        // All other clicks, including clicks on module slots with nothing carried, take the
        // default handling, where ModuleSlot's rules apply.
        super.m_150399_(slotId, button, type, p);
    }

    /** Install a module of the matching kind if its tier/slot fit; feedback either way. */
    private boolean tryInstall(ServerPlayer sp, int index, ItemStack stack) {
        // On the client core is null, so installs happen only on the server.
        if (core == null) return false;
        CoreModuleItem.Type type = CoreModuleItem.typeOf(stack);
        // The slot index doubles as a Type ordinal, so module slot i accepts only
        // Type.values()[i]; quick-move uses the same mapping in reverse.
        CoreModuleItem.Type slotType = CoreModuleItem.Type.values()[index];
        if (type == null || type != slotType) {
            sp.m_5661_(Component.m_237110_("message.elsazo.module.wrong_slot",
                    Component.m_237115_("gui.elsazo.core.slot." + slotType.name().toLowerCase(Locale.ROOT))), true);
            return false;
        }
        // Slots 0 and 3 lock while the shield is locked.
        if ((index == 0 || index == 3) && shieldLocked()) {
            sp.m_5661_(Component.m_237115_("message.elsazo.module.shield_locked"), true);
            return false;
        }
        if (index == 4) {
            // Slot 4 holds one module: self-defense needs a ward, camouflage needs a tier-3 ward.
            if (core.moduleTier(4) > 0) {
                sp.m_5661_(Component.m_237115_("message.elsazo.module.camo_slot_taken"), true);
                return false;
            }
            boolean defense = stack.m_41720_() instanceof CoreModuleItem m
                    && m.kind() == CoreModuleItem.Kind.SELF_DEFENSE;
            if (defense && core.moduleTier(0) < 1) {
                sp.m_5661_(Component.m_237115_("message.elsazo.module.defense_needs_ward"), true);
                return false;
            }
            if (!defense && core.moduleTier(0) < 3) {
                sp.m_5661_(Component.m_237115_("message.elsazo.module.camo_needs_ward3"), true);
                return false;
            }
        }
        int current = core.moduleTier(index);
        int wanted = CoreModuleItem.tierOf(stack);
        // A tier-4 ward may go straight onto a tier-2 or tier-3 ward.
        boolean crowned = wanted == 4 && index == 0 && (current == 2 || current == 3);
        // Otherwise tiers rise one step at a time. With current tier 1, for example, tier 2
        // installs, tier 3 gets need_tier with 2, and tier 1 gets already. A tier-4 ward placed on
        // tier 2 or 3 skips this check.
        if (!crowned && wanted != current + 1) {
            if (wanted <= current)
                sp.m_5661_(Component.m_237110_("message.elsazo.module.already", stack.m_41786_()), true);
            else
                sp.m_5661_(Component.m_237110_("message.elsazo.module.need_tier", wanted - 1), true);
            return false;
        }
        // The old stack is copied before it is overwritten. It goes back to the player only when a
        // tier-4 ward replaces a tier-3 one.
        ItemStack old = core.modules().getStackInSlot(index).m_41777_();
        ItemStack installed = stack.m_41620_(1);
        core.modules().setStackInSlot(index, installed);
        if (crowned && current == 3 && !old.m_41619_()) sp.m_150109_().m_150079_(old); // replacing a tier-3 ward returns it
        CoreService.syncModules(sp.f_8924_, core, sp);
        sp.m_5661_(Component.m_237110_("message.elsazo.module.installed", installed.m_41786_()), false);
        sp.m_9236_().m_5594_(null, core.m_58899_(), net.minecraft.sounds.SoundEvents.f_11739_,
                net.minecraft.sounds.SoundSource.BLOCKS, 1.0F, 1.2F);
        sp.m_9236_().m_5594_(null, core.m_58899_(), net.minecraft.sounds.SoundEvents.f_11671_,
                net.minecraft.sounds.SoundSource.BLOCKS, 0.4F, 1.6F);
        // Runs after the stack change and before returning true, which lets callers clear an
        // emptied carried or inventory stack.
        m_38946_();
        return true;
    }

    /** Taking a module out returns the lower tiers of its type; prefers inventory, drops near the player otherwise. */
    private static void returnLowerTiers(ServerPlayer sp, ItemStack taken) {
        // Anything that is not a CoreModuleItem is ignored.
        if (!(taken.m_41720_() instanceof CoreModuleItem module)) return;
        for (var ro : ModItems.ITEMS.getEntries()) {
            // A WARD_4 counts as top tier 3, so only wards below tier 3 come back. For any other
            // module, every registered item of the same type with a lower tier returns one item
            // each; removing a tier-3 module, for example, returns one tier-1 and one tier-2 item
            // of its type if both are registered.
            int top = module.kind() == CoreModuleItem.Kind.WARD_4
                    ? 3 : module.tier();
            if (ro.get() instanceof CoreModuleItem lower && lower.type() == module.type()
                    && lower.tier() < top) {
                sp.m_150109_().m_150079_(new ItemStack(lower));
            }
        }
    }

    /** Module slots take items only through tryInstall; otherwise output-only. */
    private final class ModuleSlot extends SlotItemHandler {
        private final int index;

        ModuleSlot(IItemHandler handler, int index, int x, int y) {
            super(handler, index, x, y);
            this.index = index;
        }

        /**
         * Refuses all normal placement, including quick-move into these slots, so installs happen
         * only through tryInstall writing to the handler directly.
         */
        @Override
        public boolean m_5857_(@NotNull ItemStack stack) {
            return false;
        }

        @Override
        public int m_6641_() {
            return 1;
        }

        @Override
        public boolean m_8010_(@NotNull Player p) {
            if (index == 2 || index == 3) return false; // slots 2 and 3 are never taken out by hand
            return !((index == 0 || index == 3) && shieldLocked()); // slot blocking while the shield is locked
        }

        @Override
        public void m_142406_(@NotNull Player p, @NotNull ItemStack stack) {
            super.m_142406_(p, stack);
            if (core != null && p instanceof ServerPlayer sp) {
                returnLowerTiers(sp, stack);
                CoreService.syncModules(sp.f_8924_, core, sp);
                sp.m_5661_(Component.m_237110_("message.elsazo.module.removed", stack.m_41786_()), true);
                sp.m_9236_().m_5594_(null, core.m_58899_(), net.minecraft.sounds.SoundEvents.f_11738_,
                        net.minecraft.sounds.SoundSource.BLOCKS, 1.0F, 1.0F);
            }
        }
    }

    @Override
    public void m_6877_(@NotNull Player p) {
        super.m_6877_(p);
        // Runs only on the server in HIJACK mode. The tool sits in this menu's own handler, so it
        // is given back to the player and the slot is cleared before the menu is gone.
        if (mode == Mode.HIJACK && !p.m_9236_().f_46443_) {
            ItemStack tool = toolSlot.getStackInSlot(0);
            if (!tool.m_41619_()) {
                p.m_150109_().m_150079_(tool); // drops if inventory is full
                toolSlot.setStackInSlot(0, ItemStack.f_41583_);
            }
        }
    }

    @Override
    public boolean m_6875_(@NotNull Player p) {
        // Stays valid only while the block at pos is still a core and the player passes the
        // distance test against the block's centre.
        return access.m_39299_((level, pos) -> level.m_8055_(pos).m_60713_(ModBlocks.CORE.get())
                && p.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= 64.0, true);
    }

    @Override
    @NotNull
    public ItemStack m_7648_(@NotNull Player p, int slotIndex) {
        // Slot layout in OWNER mode: storage [0, coreSlots), modules [moduleStart, moduleStart +
        // 5), then 36 player slots. In HIJACK mode the tool slot is at 0, followed by the player
        // slots.
        Slot slot = f_38839_.get(slotIndex);
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_();
        ItemStack copy = stack.m_41777_();

        if (isModuleSlot(slotIndex)) {
            // Applies ModuleSlot's take rule, then moves the module into the player slots past the
            // module block. The slot is cleared and m_142406_ gets the copy, so lower tiers, sync
            // and feedback run just as they do for a removal by hand.
            if (!slot.m_8010_(p)) return ItemStack.f_41583_;
            if (!m_38903_(stack, moduleStart + MODULE_SLOT_COUNT, f_38839_.size(), true))
                return ItemStack.f_41583_;
            slot.m_5852_(ItemStack.f_41583_);
            slot.m_142406_(p, copy);
            return ItemStack.f_41583_;
        }
        // Shift-clicking a module in the player inventory installs it directly.
        if (mode == Mode.OWNER && slotIndex >= coreSlots && stack.m_41720_() instanceof CoreModuleItem
                && p instanceof ServerPlayer sp) {
            CoreModuleItem.Type type = CoreModuleItem.typeOf(stack);
            if (type != null && tryInstall(sp, type.ordinal(), stack)) {
                if (stack.m_41619_()) slot.m_5852_(ItemStack.f_41583_);
                else slot.m_6654_();
            }
            return ItemStack.f_41583_;
        }
        // Core-side items go to the player slots, searching from the end, and player-side items go
        // into [0, coreSlots). In OWNER mode the first range also spans the module slots, which
        // refuse placement; in HIJACK mode the target is the tool slot, which takes only the tool.
        boolean moved = slotIndex < coreSlots
                ? m_38903_(stack, coreSlots, f_38839_.size(), true)
                : m_38903_(stack, 0, coreSlots, false);
        if (!moved) return ItemStack.f_41583_;
        if (stack.m_41619_()) slot.m_5852_(ItemStack.f_41583_);
        else slot.m_6654_();
        // Returns the pre-move copy when something moved; otherwise the method has already
        // returned empty.
        return copy;
    }
}
