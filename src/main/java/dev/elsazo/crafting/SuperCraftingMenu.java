/*
 * Runs an 8x8 crafting menu: a result slot, 64 grid cells and the 36 player inventory slots are
 * registered in that order, so each range has fixed menu indices. Every grid change runs m_6199_,
 * which looks up a SuperCraftingRecipe on the server, blanks an Ultima result the player may not
 * craft, and pushes the result to the client. Taking the result through ResultSlot reads the
 * recipe's leftovers, uses one item per occupied cell, returns the leftovers and reruns m_6199_.
 * m_7648_ moves stacks between the result, grid and inventory ranges and applies the same Ultima
 * checks.
 */
package dev.elsazo.crafting;

import dev.elsazo.registry.ModBlocks;
import dev.elsazo.registry.ModMenus;
import dev.elsazo.registry.ModRecipes;
import dev.elsazo.ultima.UltimaService;

import java.util.Optional;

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

import org.jetbrains.annotations.NotNull;

/**
 * The Super Crafting container: an 8x8 grid matched against {@link SuperCraftingRecipe} on every
 * change, producing a single result. Shift-click semantics mirror the vanilla workbench.
 */
public class SuperCraftingMenu extends AbstractContainerMenu {

    /**
     * GRID is both the width and height of the grid, giving 64 cells; each slot sits at its origin
     * plus column or row times SLOT_SIZE.
     */
    public static final int GRID = 8;
    public static final int SLOT_SIZE = 18;
    public static final int GRID_X = 8;
    public static final int GRID_Y = 18;
    public static final int RESULT_X = 178;
    public static final int RESULT_Y = 81;
    public static final int INV_Y = 180;
    /** Width of the menu layout. */
    public static final int WIDTH = 204;
    /** Player-inventory left x. */
    public static final int INV_X = 22;

    /**
     * The grid container is given this menu as its owner, and is read again by m_6199_, by
     * ResultSlot and when the menu closes.
     */
    private final TransientCraftingContainer craftSlots = new TransientCraftingContainer(this, GRID, GRID);
    private final ResultContainer resultSlots = new ResultContainer();
    private final ContainerLevelAccess access;
    private final Player player;

    // Menu slot indices: 0 result, 1..64 grid, 65..100 player inventory (27 main + 9 hotbar).
    private static final int RESULT = 0;
    private static final int GRID_START = 1;
    /**
     * GRID_END and INV_END are exclusive bounds: 1 + 64 = 65 and 65 + 36 = 101.
     */
    private static final int GRID_END = 65;
    private static final int INV_END = 101;

    public SuperCraftingMenu(int windowId, Inventory inv) {
        // Passes the fixed ContainerLevelAccess.f_39287_ instead of an access tied to a placed
        // table.
        this(windowId, inv, ContainerLevelAccess.f_39287_);
    }

    public SuperCraftingMenu(int windowId, Inventory inv, ContainerLevelAccess access) {
        super(ModMenus.SUPER_CRAFTING.get(), windowId);
        this.access = access;
        this.player = inv.f_35978_;

        // Added first so that it takes menu index 0, the RESULT constant.
        this.m_38897_(new ResultSlot(resultSlots, 0, RESULT_X, RESULT_Y));

        // Row-major order: for r = 2 and c = 3 the cell index is 19, the menu index is 20, and the
        // position is x 62, y 54.
        for (int r = 0; r < GRID; r++)
            for (int c = 0; c < GRID; c++)
                this.m_38897_(new Slot(craftSlots, c + r * GRID, GRID_X + c * SLOT_SIZE, GRID_Y + r * SLOT_SIZE));

        // Main inventory rows use inventory indices 9..35; r = 0, c = 0 maps inventory index 9 to
        // menu index 65.
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++)
                this.m_38897_(new Slot(inv, c + r * 9 + 9, INV_X + c * SLOT_SIZE, INV_Y + r * SLOT_SIZE));
        // Hotbar slots take inventory indices 0..8 and sit at y 238, four pixels below the third
        // main row (180 + 54 = 234).
        for (int c = 0; c < 9; c++)
            this.m_38897_(new Slot(inv, c, INV_X + c * SLOT_SIZE, 238));
    }

    @Override
    public void m_6199_(@NotNull Container container) {
        // The lambda runs through access.m_39292_, and only for a ServerPlayer, so the lookup
        // happens on the server side.
        access.m_39292_((level, pos) -> {
            if (player instanceof ServerPlayer sp) {
                Optional<SuperCraftingRecipe> match = level.m_7465_()
                        .m_44015_(ModRecipes.SUPER_CRAFTING_TYPE.get(), craftSlots, level);
                // With no matching recipe the result becomes the empty stack.
                ItemStack out = match.map(r -> r.m_5874_(craftSlots, level.m_9598_())).orElse(ItemStack.f_41583_);
                // An Ultima result is blanked unless UltimaService.mayCraft allows it for
                // sp.f_8924_.
                if (UltimaService.isUltima(out) && !UltimaService.mayCraft(sp.f_8924_))
                    out = ItemStack.f_41583_;
                resultSlots.m_6836_(0, out);
                this.m_150404_(0, out);
                // An explicit slot packet for RESULT sends the new result to the client's copy of
                // the menu.
                sp.f_8906_.m_9829_(new ClientboundContainerSetSlotPacket(this.f_38840_, this.m_182425_(), RESULT, out));
            }
        });
    }

    @Override
    public void m_6877_(@NotNull Player player) {
        super.m_6877_(player);
        // On close, the grid contents are passed to m_150411_ with the player.
        access.m_39292_((level, pos) -> this.m_150411_(player, craftSlots));
    }

    @Override
    public boolean m_6875_(@NotNull Player player) {
        return m_38889_(access, player, ModBlocks.SUPER_CRAFTING_TABLE.get());
    }

    @Override
    public @NotNull ItemStack m_7648_(@NotNull Player player, int index) {
        Slot slot = this.f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_();
        ItemStack copy = stack.m_41777_();

        // Result stacks go to the inventory range 65..100 with the reverse flag set; an Ultima
        // result first needs a ServerPlayer, mayCraft, and m_36062_ not below zero, and is claimed
        // before the move.
        if (index == RESULT) {
            if (UltimaService.isUltima(stack)) {
                if (!(player instanceof ServerPlayer sp)
                        || !UltimaService.mayCraft(sp.f_8924_) || player.m_150109_().m_36062_() < 0)
                    return ItemStack.f_41583_;
                UltimaService.claim(sp, stack, "forged it");
            }
            if (!this.m_38903_(stack, GRID_END, INV_END, true)) return ItemStack.f_41583_;
        } else if (index < GRID_END) {
            if (!this.m_38903_(stack, GRID_END, INV_END, false)) return ItemStack.f_41583_;
        } else if (!this.m_38903_(stack, GRID_START, GRID_END, false)) return ItemStack.f_41583_;

        if (stack.m_41619_()) slot.m_269060_(ItemStack.f_41583_);
        else slot.m_6654_();
        // An unchanged count means m_38903_ moved nothing, so an empty stack is returned.
        if (stack.m_41613_() == copy.m_41613_()) return ItemStack.f_41583_;
        slot.m_142406_(player, stack);
        if (index == RESULT) player.m_36176_(stack, false);
        return copy;
    }

    @Override
    public boolean m_5882_(@NotNull ItemStack stack, @NotNull Slot slot) {
        // Excludes any slot backed by resultSlots from this check.
        return slot.f_40218_ != resultSlots && super.m_5882_(stack, slot);
    }

    private final class ResultSlot extends Slot {
        ResultSlot(Container container, int index, int x, int y) { super(container, index, x, y); }

        @Override
        public boolean m_5857_(@NotNull ItemStack stack) { return false; }

        @Override
        public boolean m_8010_(@NotNull Player player) {
            // For an Ultima item, taking it needs a ServerPlayer allowed by mayCraft; any other
            // item uses the default rule.
            if (UltimaService.isUltima(this.m_7993_()))
                return player instanceof ServerPlayer sp && UltimaService.mayCraft(sp.f_8924_);
            return super.m_8010_(player);
        }

        @Override
        public void m_142406_(@NotNull Player player, @NotNull ItemStack stack) {
            if (player instanceof ServerPlayer sp && UltimaService.isUltima(stack) && !stack.m_41619_()
                    && UltimaService.mayCraft(sp.f_8924_))
                UltimaService.claim(sp, stack, "forged it");
            // Items the recipe leaves behind (such as an emptied container) are read before consumption.
            NonNullList<ItemStack> remaining = NonNullList.m_122780_(craftSlots.m_6643_(), ItemStack.f_41583_);
            // Leftovers have to be read before consuming, because the grid may no longer match
            // once items are removed; the copy stops at the shorter list's length.
            access.m_39292_((level, pos) -> level.m_7465_()
                    .m_44015_(ModRecipes.SUPER_CRAFTING_TYPE.get(), craftSlots, level)
                    .ifPresent(r -> {
                        NonNullList<ItemStack> rem = r.m_7457_(craftSlots);
                        for (int j = 0; j < rem.size() && j < remaining.size(); j++) remaining.set(j, rem.get(j));
                    }));
            // consume one item from every non-empty grid slot
            for (int i = 0; i < craftSlots.m_6643_(); i++) {
                ItemStack in = craftSlots.m_8020_(i);
                if (!in.m_41619_()) craftSlots.m_7407_(i, 1);
            }
            // Leftover items go back into their cell, or to the player when the cell is still occupied.
            for (int i = 0; i < remaining.size(); i++) {
                ItemStack rem = remaining.get(i);
                if (rem.m_41619_()) continue;
                // For a cell emptied by the consumption step the leftover goes back in place;
                // otherwise m_36054_ is tried and m_36176_ is the fallback when it returns false.
                if (craftSlots.m_8020_(i).m_41619_()) craftSlots.m_6836_(i, rem);
                else if (!player.m_150109_().m_36054_(rem)) player.m_36176_(rem, false);
            }
            // Recomputes the result from the reduced grid, so a second craft appears only if the
            // grid still matches.
            SuperCraftingMenu.this.m_6199_(craftSlots);
            super.m_142406_(player, stack);
        }
    }
}
