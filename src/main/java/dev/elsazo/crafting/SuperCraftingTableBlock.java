package dev.elsazo.crafting;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;

/**
 * The super crafting table block - right-click to open an 8x8 crafting grid.
 * <p>
 * This is functionally a crafting table, but with a much bigger grid (64 slots
 * instead of 9).
 * 
 * <strong>Just a block, no BlockEntity:</strong> This block doesn't store any
 * data itself.
 * When you right-click it, it just opens the crafting menu. The crafting menu
 * holds the
 * actual 8x8 grid - the block is just the "button" that starts it.
 * 
 * @see CraftingMenu for the actual crafting grid
 */
public class SuperCraftingTableBlock extends Block {
    /** Title shown at the top of the crafting GUI */
    public static final Component TITLE = Component.m_237115_("container.elsazo.super_crafting");

    /**
     * Creates the super crafting table block
     */
    public SuperCraftingTableBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * Called when a player right-clicks this block.
     * 
     * If it's a server player, we open the crafting menu.
     * Client-side just returns SUCCESS (the server does the actual work).
     */
    @Override
    public @NotNull InteractionResult m_6227_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos,
            @NotNull Player player, @NotNull InteractionHand hand, @NotNull BlockHitResult hit) {

        // The client reports success without opening anything; the menu and its screen come from
        // the server.
        if (level.f_46443_) {
            return InteractionResult.SUCCESS; // Client: just say "success" but don't do anything
        }

        if (player instanceof ServerPlayer serverPlayer) {
            // Only a server player opens the screen, and this call also tells that player's client
            // to open the matching menu.
            NetworkHooks.openScreen(
                    serverPlayer,
                    // Create a menu provider that makes new CraftingMenu instances when needed
                    new SimpleMenuProvider((containerId, playerInventory, p) -> {
                        // Pass the level and position so the crafting menu knows where it's being used
                        return new CraftingMenu(containerId, playerInventory,
                                ContainerLevelAccess.m_39289_(level, pos));
                    }, TITLE));
        }

        // On the server the click is consumed whether or not a menu was opened.
        return InteractionResult.CONSUME; // Tell Minecraft we handled the click
    }

}
