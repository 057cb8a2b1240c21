package dev.elsazo.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Awards the recipes of the {@code elsazo} namespace to players when they log in and whenever
 * datapacks are synced.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class RecipeSyncHandler {

    private RecipeSyncHandler() {
    }

    /**
     * Keeps recipes whose id namespace is "elsazo" and whose type is RecipeType.f_44107_. Always
     * returns a new list, which is empty when nothing matches.
     */
    static List<Recipe<?>> collectEmcRecipes(RecipeManager manager) {
        List<Recipe<?>> recipes = new ArrayList<>();
        for (Recipe<?> recipe : manager.m_44051_()) {
            if (recipe.m_6423_().m_135827_().equals("elsazo") && recipe.m_6671_() == RecipeType.f_44107_) {
                recipes.add(recipe);
            }
        }
        return recipes;
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            player.m_7281_(collectEmcRecipes(player.f_8924_.m_129894_()));
        }
    }

    @SubscribeEvent
    public static void onReload(OnDatapackSyncEvent event) {
        // The list is built once per event from the server's recipe manager, and the same list is
        // handed to every target player.
        List<Recipe<?>> recipes = collectEmcRecipes(event.getPlayerList().m_7873_().m_129894_());
        // A non-null player means the sync is for that one player. Null means a reload, so every
        // online player gets the list.
        if (event.getPlayer() != null) {
            event.getPlayer().m_7281_(recipes);
        } else {
            for (ServerPlayer player : event.getPlayerList().m_11314_()) {
                player.m_7281_(recipes);
            }
        }
    }
}
