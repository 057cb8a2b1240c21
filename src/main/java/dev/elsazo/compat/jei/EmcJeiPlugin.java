/*
 * Connects the mod to JEI: registers the super crafting category, its recipes and its
 * crafting-table catalyst, attaches info pages to many items, and adjusts the ingredient list once
 * JEI's runtime exists. The three registration methods share SuperCraftingCategory.RECIPE_TYPE,
 * which ties the category, the recipes read from the client level and the catalyst block together.
 * onRuntimeAvailable adds the Ultima item stack and removes the two zone deed stacks.
 */
package dev.elsazo.compat.jei;

import dev.elsazo.boss.BossRegistry;
import dev.elsazo.data.ChestTier;
import dev.elsazo.gadget.Gadgets;
import dev.elsazo.market.MarketRegistry;
import dev.elsazo.registry.BlockRegistry;
import dev.elsazo.registry.ItemRegistry;
import dev.elsazo.registry.RecipeRegistry;
import dev.elsazo.shop.ShopRegistry;
import dev.elsazo.trade.TradeItems;
import dev.elsazo.ultima.ModItems;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.NotNull;

@JeiPlugin
public class EmcJeiPlugin implements IModPlugin {

    /**
     * Identifies this plugin to JEI as elsazo:jei.
     */
    private static final ResourceLocation PLUGIN_UID =
            ResourceLocation.fromNamespaceAndPath("elsazo", "jei");

    @NotNull
    @Override
    public ResourceLocation getPluginUid() {
        return PLUGIN_UID;
    }

    // Hides the zone deed items from the ingredient list and adds the Ultima item.
    @Override
    public void onRuntimeAvailable(@NotNull IJeiRuntime jeiRuntime) {
        List<ItemStack> disabledDeedStacks = new ArrayList<>();
        // Each registered item is visited once, so at most one stack per deed item is collected,
        // and a deed item that is not registered adds nothing.
        for (final var item : ForgeRegistries.ITEMS) {
            if (item == ItemRegistry.zoneDeedExpanded.get() || item == ItemRegistry.zoneDeedFortified.get()) {
                disabledDeedStacks.add(new ItemStack(item));
            }
        }
        jeiRuntime.getIngredientManager().addIngredientsAtRuntime(VanillaTypes.ITEM_STACK, List.of(
                new ItemStack(ModItems.ULTIMA_ITEM.get())
        ));
        // Skips the remove call when neither deed item matched.
        if (!disabledDeedStacks.isEmpty()) {
            jeiRuntime.getIngredientManager().removeIngredientsAtRuntime(VanillaTypes.ITEM_STACK, disabledDeedStacks);
        }
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        registration.addRecipeCategories(new SuperCraftingCategory(registration.getJeiHelpers().getGuiHelper()));
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        // The client level may be null, for example when no world is loaded; then no super
        // crafting recipes are registered, though the info pages below still are.
        Level level = Minecraft.m_91087_().f_91073_;
        if (level != null) {
            // Passes every recipe of superCraftingType held by the level's m_7465_ under the
            // category's RECIPE_TYPE.
            registration.addRecipes(SuperCraftingCategory.RECIPE_TYPE,
                    level.m_7465_().m_44013_(RecipeRegistry.superCraftingType.get()));
        }
        addJeiInfo(registration, ItemRegistry.coreItem.get(), "core");
        // One info entry per ChestTier value, all sharing the "chest" key.
        for (final var tier : ChestTier.values()) {
            addJeiInfo(registration, ItemRegistry.chestItems.get(tier).get(), "chest");
        }
        addJeiInfo(registration, ItemRegistry.bookItem.get(), "book");
        addJeiInfo(registration, ItemRegistry.packedChestItem.get(), "packed_chest");
        addJeiInfo(registration, ItemRegistry.pickupTool.get(), "pickup_tool");
        addJeiInfo(registration, ItemRegistry.hijackTool.get(), "hijack_tool");
        addJeiInfo(registration, ItemRegistry.specialMap.get(), "special_map");
        addJeiInfo(registration, ItemRegistry.superCraftingTableItem.get(), "super_crafting_table");
        // tripline and trackerWard share the "alarm" text and wardShell1 to 3 share "ward", while
        // wardShell4 has its own key.
        addJeiInfo(registration, ItemRegistry.tripline.get(), "alarm");
        addJeiInfo(registration, ItemRegistry.trackerWard.get(), "alarm");
        addJeiInfo(registration, ItemRegistry.wardShell1.get(), "ward");
        addJeiInfo(registration, ItemRegistry.wardShell2.get(), "ward");
        addJeiInfo(registration, ItemRegistry.wardShell3.get(), "ward");
        addJeiInfo(registration, ItemRegistry.wardShell4.get(), "ward_shell_4");
        addJeiInfo(registration, ItemRegistry.selfDefense.get(), "self_defense");
        addJeiInfo(registration, ItemRegistry.celestiumMultitool.get(), "celestium_multitool");
        addJeiInfo(registration, ItemRegistry.siegeCharge.get(), "siege_charge");
        addJeiInfo(registration, ItemRegistry.guideBook.get(), "guide_book");
        addJeiInfo(registration, ModItems.ULTIMA_ITEM.get(), "ultima");
        addJeiInfo(registration, Gadgets.RECALL_CRYSTAL_ITEM.get(), "recall_crystal");
        addJeiInfo(registration, Gadgets.SOUL_SEEKER_ITEM.get(), "soul_seeker");
        addJeiInfo(registration, Gadgets.WARD_SCANNER_ITEM.get(), "ward_scanner");
        addJeiInfo(registration, TradeItems.tradeBlock.get(), "trade_block");
        addJeiInfo(registration, ShopRegistry.shopItem.get(), "shop");
        addJeiInfo(registration, MarketRegistry.marketBoardItem.get(), "market_board");
        addJeiInfo(registration, ModItems.OBELISK_ITEM.get(), "ultima_obelisk");
        addJeiInfo(registration, BossRegistry.stargateItem.get(), "stargate");
        addJeiInfo(registration, BossRegistry.stellariteHeart.get(), "stellarite_heart");
        addJeiInfo(registration, BossRegistry.celestiumHeart.get(), "celestium_heart");
    }

    private static void addJeiInfo(IRecipeRegistration registration, ItemLike item, String key) {
        // Builds the translation key, for example "jei.elsazo.core" for the key "core".
        registration.addIngredientInfo(new ItemStack(item), VanillaTypes.ITEM_STACK,
                Component.m_237115_("jei.elsazo." + key));
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        // Makes the super crafting table block show as the station for RECIPE_TYPE recipes.
        registration.addRecipeCatalyst(new ItemStack(BlockRegistry.superCraftingTableBlock.get()),
                SuperCraftingCategory.RECIPE_TYPE);
    }
}
