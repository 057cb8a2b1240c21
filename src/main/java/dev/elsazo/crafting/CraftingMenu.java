package dev.elsazo.crafting;

import dev.elsazo.registry.BlockRegistry;
import dev.elsazo.registry.MenuRegistry;
import dev.elsazo.registry.RecipeRegistry;
import dev.elsazo.ultima.UltimaManager;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;

/**
 * Menu for the 8×8 super crafting grid.
 *
 * <p>
 * <strong>Slot Layout</strong>:
 * </p>
 *
 * <ul>
 * <li><strong>Result slot:</strong> Output (index 0)</li>
 * <li><strong>Grid slots:</strong> 8×8 = 64 crafting slots (indices 1-64)</li>
 * <li><strong>Main inventory:</strong> 27 slots (indices 65-91)</li>
 * <li><strong>Hotbar:</strong> 9 slots (indices 92-100)</li>
 * </ul>
 *
 * <p>
 * The grid uses a {@link TransientCraftingContainer}; its items are returned
 * to the player when the menu closes.
 * </p>
 *
 * @see SuperCraftingRecipe for recipe definition
 */
public class CraftingMenu extends AbstractContainerMenu {

    // Grid dimensions for 8×8 = 64 slots
    /** Left edge of crafting grid in pixels (from menu's left edge). */
    public static final int GRID_LEFT = 8;
    /** Spacing between grid slot columns (standard Minecraft). */
    public static final int GRID_STEP = 18;
    public static final int GRID_TOP = 8;
    /** Spacing between grid slot rows (standard Minecraft). */
    public static final int GRID_STEP_Y = 18;
    /** X position of result slot (separated from grid). */
    public static final int RESULT_X = 178;
    /** Y position of result slot (vertically centered on 8-row grid). */
    public static final int RESULT_Y = 81;
    /** Y position of first row of player's main inventory. */
    public static final int INVENTORY_TOP = 180;
    /** Y position of player's hotbar row (last row). */
    public static final int HOTBAR_TOP = 204;
    /** Left edge of player's main inventory columns. */
    public static final int INVENTORY_LEFT = 22;

    /**
     * Crafting grid container for items placed in the 8×8 grid.
     * Created on menu open, emptied back to the player on close.
     */
    private final TransientCraftingContainer craftingGrid = new TransientCraftingContainer(this, 8, 8);
    /** Result slot container holding the output item. */
    private final ResultContainer resultContainer = new ResultContainer();
    /** Access to the block world and position for recipe lookup. */
    private final ContainerLevelAccess access;
    /** Player who opened this menu. */
    private final Player player;

    // Slot indices for mapping (result=0, grid=1-64, inventory=65-91, hotbar=92-100)
    private static final int RESULT_INDEX = 0;
    /**
     * Menu indices follow the order slots are added in the constructor: result 0, then grid 1-64,
     * so the first inventory index is 1 + 8 × 8 = 65.
     */
    private static final int GRID_START_INDEX = RESULT_INDEX + 1;
    private static final int INVENTORY_START_INDEX = GRID_START_INDEX + SuperCraftingRecipe.SIZE * SuperCraftingRecipe.SIZE; // 65
    /**
     * 65 + 36 = 101 is an exclusive bound, so shift-click targets cover the 27 inventory slots and
     * the 9 hotbar slots.
     */
    private static final int INVENTORY_END_INDEX = INVENTORY_START_INDEX + 36; // 101 (exclusive)

    /** Convenience constructor for client-side creation (no world context). */
    public CraftingMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, ContainerLevelAccess.f_39287_);
    }

    /**
     * Main constructor for creating the crafting menu.
     * Sets up result slot, 8×8 grid slots, and player main inventory.
     */
    public CraftingMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(MenuRegistry.superCraftingMenu.get(), containerId);
        this.access = access;
        this.player = inventory.f_35978_;

        // The result slot is added first so that it lands on RESULT_INDEX; adding any slot before
        // it shifts every index used by the shift-click ranges.
        this.m_38897_(new ResultSlot(this.resultContainer, 0, RESULT_X, RESULT_Y));

        for (int y = 0; y < 8; ++y) {
            for (int x = 0; x < 8; ++x) {
                // Grid slot x + y * 8 is row-major like the recipe pattern; e.g. column 3, row 2
                // is container slot 19 and menu slot 20.
                this.m_38897_(new Slot(this.craftingGrid, x + y * 8,
                        GRID_LEFT + x * GRID_STEP, 18 + y * GRID_STEP_Y));
            }
        }

        for (int y = 0; y < 3; ++y) {
            for (int x = 0; x < 9; ++x) {
                // The offset of 9 maps the three rows to player inventory slots 9-35; e.g. column
                // 2 of row 1 is 2 + 9 + 9 = 20.
                this.m_38897_(new Slot(inventory, x + y * 9 + 9,
                        INVENTORY_LEFT + x * GRID_STEP, INVENTORY_TOP + y * GRID_STEP));
            }
        }

        // Hotbar columns map to player inventory slots 0-8 and are added last, as menu slots
        // 92-100.
        for (int x = 0; x < 9; ++x) {
            this.m_38897_(new Slot(inventory, x, INVENTORY_LEFT + x * GRID_STEP, 238));
        }
    }

    @Override
    public void m_6199_(@NotNull Container container) {
        // The result is recomputed only through the access and only for a server player; the
        // client learns it from the slot packet sent below.
        this.access.m_39292_((Level level, BlockPos pos) -> {
            if (!(this.player instanceof ServerPlayer sp))
                return;

            Optional<SuperCraftingRecipe> recipe = level.m_7465_()
                    .m_44015_(RecipeRegistry.superCraftingType.get(), this.craftingGrid, level);

            ItemStack out = recipe.map(r -> r.assembleResult(this.craftingGrid, level.m_9598_())).orElse(ItemStack.f_41583_);

            if (UltimaManager.isUltima(out) && !UltimaManager.isAvailable(sp.f_8924_)) {
                // Ultima output is withheld unless the server-side check allows it
                out = ItemStack.f_41583_;
            }

            // The result is stored in the container and in slot 0, and slot 0 is also sent to this
            // player's client so the output appears at once.
            this.resultContainer.m_6836_(0, out);
            this.m_150404_(0, out);
            sp.f_8906_.m_9829_(new ClientboundContainerSetSlotPacket(this.f_38840_, this.m_182425_(), 0, out));
        });
    }

    /**
     * Called when menu closes. Returns all items from grid back to player inventory.
     */
    @Override
    public void m_6877_(@NotNull Player player) {
        // Grid items go back to the player only when the access runs its callback.
        super.m_6877_(player);
        this.access.m_39292_((level, pos) -> m_150411_(player, this.craftingGrid));
    }

    /** Valid while the player is near the super crafting table (same as crafting table). */
    @Override
    public boolean m_6875_(@NotNull Player player) {
        return m_38889_(this.access, player, BlockRegistry.superCraftingTableBlock.get());
    }

    /**
     * Shift-click transfers items between grid/result and main inventory.
     */
    @Override
    public @NotNull ItemStack m_7648_(@NotNull Player player, int index) {
        Slot slot = this.f_38839_.get(index);
        if (!slot.m_6657_())
            return ItemStack.f_41583_;

        ItemStack stack = slot.m_7993_();
        ItemStack stackCopy = stack.m_41777_();

        // The result branch moves the whole output into the inventory and then runs the result
        // slot's take logic further down.
        if (index == RESULT_INDEX) {
            // Shift-click Ultima: forge now if the check passes and there is room, else ignore
            if (UltimaManager.isUltima(stack)) {
                if (!(player instanceof ServerPlayer sp) || !UltimaManager.isAvailable(sp.f_8924_)
                        || player.m_150109_().m_36062_() < 0)
                    return ItemStack.f_41583_;
                UltimaManager.forge(sp, stack, "forged it");
            }
            // Result -> player inventory
            if (!this.m_38903_(stack, INVENTORY_START_INDEX, INVENTORY_END_INDEX, true))
                return ItemStack.f_41583_;
        } else if (index < INVENTORY_START_INDEX) {
            // From grid -> player inventory
            if (!this.m_38903_(stack, INVENTORY_START_INDEX, INVENTORY_END_INDEX, false))
                return ItemStack.f_41583_;
        } else {
            // From player inventory -> grid
            if (!this.m_38903_(stack, GRID_START_INDEX, INVENTORY_START_INDEX, false))
                return ItemStack.f_41583_;
        }

        // An emptied source slot is cleared; otherwise the slot is marked changed so the partial
        // move is synced.
        if (stack.m_41619_()) {
            slot.m_269060_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }

        // An unchanged count means nothing moved, so no transfer is reported.
        if (stack.m_41613_() == stackCopy.m_41613_())
            return ItemStack.f_41583_;
        // For the result slot this runs ResultSlot's take logic, which consumes one item from each
        // occupied grid cell and recomputes the output.
        slot.m_142406_(player, stack);
        if (index == 0)
            player.m_36176_(stack, false);
        return stackCopy;
    }

    @Override
    public boolean m_5882_(@NotNull ItemStack stack, @NotNull Slot slot) {
        // Slots backed by the result container are always excluded here, whatever the parent class
        // would allow.
        return slot.f_40218_ != this.resultContainer && super.m_5882_(stack, slot);
    }

    /**
     * Output slot: accepts no placement, gates Ultima pick-up and consumes the
     * grid when the result is taken.
     */
    private final class ResultSlot extends Slot {
        ResultSlot(Container container, int index, int x, int y) {
            super(container, index, x, y);
        }

        @Override
        public boolean m_5857_(@NotNull ItemStack stack) {
            // Place nothing in the output slot
            return false;
        }

        @Override
        public boolean m_8010_(@NotNull Player player) {
            ItemStack out = m_7993_();
            if (UltimaManager.isUltima(out)) {
                // Ultima can only be picked up by a server player when the check passes
                return player instanceof ServerPlayer sp && UltimaManager.isAvailable(sp.f_8924_);
            }
            return super.m_8010_(player);
        }

        @Override
        public void m_142406_(@NotNull Player player, @NotNull ItemStack stack) {
            // If this pick-up is Ultima, perform forging.
            if (player instanceof ServerPlayer sp && UltimaManager.isUltima(stack) && !stack.m_41619_()) {
                if (UltimaManager.isAvailable(sp.f_8924_)) {
                    UltimaManager.forge(sp, stack, "forged it");
                }
            }

            // Items the recipe leaves behind (such as an emptied container) are read before consumption.
            NonNullList<ItemStack> remaining = NonNullList.m_122780_(CraftingMenu.this.craftingGrid.m_6643_(), ItemStack.f_41583_);
            CraftingMenu.this.access.m_39292_((Level level, BlockPos pos) -> level.m_7465_()
                    .m_44015_(RecipeRegistry.superCraftingType.get(), CraftingMenu.this.craftingGrid, level)
                    .ifPresent(r -> {
                        NonNullList<ItemStack> rem = r.m_7457_(CraftingMenu.this.craftingGrid);
                        for (int j = 0; j < rem.size() && j < remaining.size(); j++) remaining.set(j, rem.get(j));
                    }));

            // Consume one item from each occupied slot of the 8×8 grid
            for (int i = 0; i < CraftingMenu.this.craftingGrid.m_6643_(); ++i) {
                // Every occupied cell loses exactly one item. A match needs every cell outside the
                // pattern empty, so the occupied cells are exactly the pattern cells. A cell
                // holding 5 items supports 5 crafts.
                if (!CraftingMenu.this.craftingGrid.m_8020_(i).m_41619_()) {
                    CraftingMenu.this.craftingGrid.m_7407_(i, 1);
                }
            }
            // Leftover items go back into their cell, or to the player when the cell is still occupied.
            for (int i = 0; i < remaining.size(); ++i) {
                ItemStack rem = remaining.get(i);
                if (rem.m_41619_()) continue;
                if (CraftingMenu.this.craftingGrid.m_8020_(i).m_41619_()) CraftingMenu.this.craftingGrid.m_6836_(i, rem);
                else if (!player.m_150109_().m_36054_(rem)) player.m_36176_(rem, false);
            }
            // The output is recomputed before super runs; once any pattern cell runs out the
            // recipe no longer matches and the output clears.
            CraftingMenu.this.m_6199_(CraftingMenu.this.craftingGrid);
            super.m_142406_(player, stack);
        }
    }
}
