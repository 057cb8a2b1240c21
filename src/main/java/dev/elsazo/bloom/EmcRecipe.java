/*
 * Wraps a parsed shaped recipe so that crafting it carries EMC into the result. The grid is
 * accepted only when the inherited shape check passes and every slot with an EMC holder reports
 * stored EMC equal to its maximum. The produced stack gets the sum of every holder's stored EMC,
 * written under NovaItem.PENDING_KEY. The nested serializer reuses the stock shaped serializer
 * (RecipeSerializer.f_44076_) for both JSON and network and wraps each result in an EmcRecipe, so
 * on the wire it is a plain shaped recipe.
 */
package dev.elsazo.bloom;

import com.google.gson.JsonObject;

import moze_intel.projecte.api.capabilities.PECapabilities;
import moze_intel.projecte.api.capabilities.item.IItemEmcHolder;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shaped recipe that sums the EMC stored in the grid's EMC holders and stores it on the output
 * as pending EMC.
 */
public class EmcRecipe extends ShapedRecipe {
    /**
     * Passes every field of the wrapped recipe to the superclass constructor, so the pattern,
     * ingredients and output are the same as the base recipe's.
     */
    public EmcRecipe(final ShapedRecipe base) {
        super(base.m_6423_(), base.m_6076_(), base.m_245232_(), base.m_44220_(), base.m_44221_(),
              base.m_7527_(), base.m_8043_(RegistryAccess.f_243945_), base.m_271738_());
    }

    @Nullable
    private static IItemEmcHolder getEmcHolder(final ItemStack stack) {
        // Empty stacks skip the capability lookup. A stack without the capability yields null,
        // which both loops treat as "not a holder".
        return stack.m_41619_() ? null
               : stack.getCapability(PECapabilities.EMC_HOLDER_ITEM_CAPABILITY).resolve().orElse(null);
    }

    @Override
    public boolean m_5818_(@NotNull final CraftingContainer inv, @NotNull final Level level) {
        // The shape check runs first, so the holder loop only runs on grids that already fit the
        // pattern.
        if (!super.m_5818_(inv, level)) {
            return false;
        }
        // Scans every container slot, not just the pattern cells. A slot whose item has no holder
        // capability never blocks the match.
        for (int i = 0; i < inv.m_6643_(); i++) {
            final ItemStack stack = inv.m_8020_(i);
            final IItemEmcHolder holder = getEmcHolder(stack);
            // Every EMC holder in the grid must be full.
            if (holder != null && holder.getStoredEmc(stack) < holder.getMaximumEmc(stack)) {
                return false;
            }
        }
        return true;
    }

    @NotNull
    @Override
    public ItemStack m_5874_(@NotNull final CraftingContainer inv, @NotNull final RegistryAccess regs) {
        final ItemStack output = super.m_5874_(inv, regs);
        // Example: two holders storing 1,000 and 500 give a total of 1,500. A grid with no holders
        // writes 0.
        long totalEmc = 0;
        for (int i = 0; i < inv.m_6643_(); i++) {
            final ItemStack stack = inv.m_8020_(i);
            final IItemEmcHolder holder = getEmcHolder(stack);
            if (holder != null) {
                totalEmc += holder.getStoredEmc(stack);
            }
        }
        // NovaItem.assignNovaId later seeds a new server record from this key and then removes it.
        output.m_41784_().m_128356_(NovaItem.PENDING_KEY, totalEmc);
        return output;
    }

    @NotNull
    @Override
    public RecipeSerializer<?> m_7707_() {
        return BloomRegistry.NOVA_STAR_SERIALIZER.get();
    }

    /**
     * Only re-wraps what the stock shaped serializer produces. The three overrides below forward
     * to the plain-named methods.
     */
    public static class EmcRecipeSerializer implements RecipeSerializer<EmcRecipe> {
        @NotNull
        public EmcRecipe fromJson(@NotNull final ResourceLocation recipeId, @NotNull final JsonObject json) {
            return new EmcRecipe(RecipeSerializer.f_44076_.m_6729_(recipeId, json));
        }

        @Nullable
        public EmcRecipe fromNetwork(@NotNull final ResourceLocation recipeId, @NotNull final FriendlyByteBuf buffer) {
            final ShapedRecipe base = RecipeSerializer.f_44076_.m_8005_(recipeId, buffer);
            // A null result from the stock reader is returned as null rather than wrapped.
            return base == null ? null : new EmcRecipe(base);
        }

        public void toNetwork(@NotNull final FriendlyByteBuf buffer, @NotNull final EmcRecipe recipe) {
            // This works because EmcRecipe is a ShapedRecipe, and fromNetwork reads the same
            // format back.
            RecipeSerializer.f_44076_.m_6178_(buffer, recipe);
        }

        /**
         * Forwards to toNetwork.
         */
        @Override
        public void m_6178_(@NotNull final FriendlyByteBuf buffer, @NotNull final EmcRecipe recipe) {
            toNetwork(buffer, recipe);
        }

        @Nullable
        @Override
        public EmcRecipe m_8005_(@NotNull final ResourceLocation recipeId, @NotNull final FriendlyByteBuf buffer) {
            return fromNetwork(recipeId, buffer);
        }

        @NotNull
        @Override
        public EmcRecipe m_6729_(@NotNull final ResourceLocation recipeId, @NotNull final JsonObject json) {
            return fromJson(recipeId, json);
        }
    }
}
