/*
 * Item form of a vault that gates placement through StorageHandler. On the server it calls
 * checkPlacement first; on success it places the block and then registers it with placeChest. A
 * refused placement sends a throttled error and refreshes the player's menu. The tooltip shows
 * capacity in stacks and in 54-slot chest equivalents.
 */
package dev.elsazo.storage;

import dev.elsazo.client.ChestItemRenderer;
import dev.elsazo.core.MenuSync;
import dev.elsazo.core.MessageThrottle;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VaultBlockItem extends BlockItem {
    private final ChestType vaultType;

    public VaultBlockItem(ChestType vaultType, Block block, Item.Properties properties) {
        super(block, properties);
        this.vaultType = vaultType;
    }

    public ChestType getVaultType() {
        return this.vaultType;
    }

    @Override
    public void initializeClient(@NotNull Consumer<IClientItemExtensions> consumer) {
        // Rendering in hand and in the inventory goes through a shared ChestItemRenderer
        // extension.
        consumer.accept(ChestItemRenderer.itemExtensions);
    }

    @Override
    @NotNull
    public InteractionResult m_40576_(@NotNull BlockPlaceContext context) {
        if (context.m_43723_() instanceof ServerPlayer player) {
            // A non-null result is a translation key for the error, and the vault type's name is
            // inserted as its argument.
            String error = StorageHandler.checkPlacement(player, this.vaultType, context.m_8083_());
            if (error != null) {
                MessageThrottle.sendError(player,
                        Component.m_237110_(error, new Object[]{Component.m_237115_(this.vaultType.translationKey())}));
                // After a refusal the open menu is refreshed and FAIL is returned without calling
                // the base placement.
                MenuSync.refreshMenu(player);
                return InteractionResult.FAIL;
            }
            InteractionResult result = super.m_40576_(context);
            // Registration happens only when the base placement consumed the action, so a blocked
            // placement registers nothing.
            if (result.m_19077_()) {
                StorageHandler.placeChest(player, this.vaultType, player.m_284548_(), context.m_8083_());
            }
            return result;
        }
        return super.m_40576_(context);
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level, @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        // With 10,800 stacks the line shows "10,800" and 10800 / 54 = 200; the division truncates,
        // so 100 stacks shows 1.
        tooltip.add(Component.m_237110_("tooltip.elsazo.storage.size",
                new Object[]{String.format(Locale.ROOT, "%,d", this.vaultType.stacks), this.vaultType.stacks / 54})
                .m_130940_(this.vaultType == ChestType.CELESTIUM ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.AQUA));
        tooltip.add(Component.m_237115_("tooltip.elsazo.storage.rules").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.elsazo.storage.pickaxe").m_130940_(ChatFormatting.GOLD));
        if (this.vaultType == ChestType.CELESTIUM) {
            tooltip.add(Component.m_237115_("tooltip.elsazo.storage.upgrade").m_130940_(ChatFormatting.DARK_PURPLE));
        }
    }
}
