package dev.elsazo.projecte;

import dev.elsazo.CommonConfig;
import dev.elsazo.book.BookManager;
import dev.elsazo.data.PlayerProgress;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.network.NetworkHandler;
import dev.elsazo.registry.ItemRegistry;

import moze_intel.projecte.api.event.PlayerAttemptLearnEvent;
import moze_intel.projecte.api.event.PlayerKnowledgeChangeEvent;
import moze_intel.projecte.gameObjs.items.Tome;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Hooks into ProjectE: learning goes through {@link BookManager#learnBook} (and the Tome can be
 * blocked), knowledge changes queue a reconcile, login restores and syncs the player's state, and
 * ProjectExpansion's Knowledge Sharing Book can be blocked.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class ProjectEHooks {

    private static final ResourceLocation KNOWLEDGE_SHARING_BOOK =
            ResourceLocation.fromNamespaceAndPath("projectexpansion", "knowledge_sharing_book");

    private ProjectEHooks() {}

    /**
     * Lowest priority, so only learns that no other handler cancelled reach tryLearn.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onAttemptLearn(final PlayerAttemptLearnEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }
        // The Tome check uses the source item, while learnBook is given the reduced info.
        if (CommonConfig.blockTome.get() && event.getSourceInfo().getItem() instanceof Tome) {
            player.m_5661_(Component.m_237115_("message.elsazo.learn.tome"), true);
            event.setCanceled(true);
            return;
        }
        // learnBook runs only after the Tome check. A blocked Tome never reaches it.
        if (!BookManager.learnBook(player, event.getReducedInfo())) {
            // The learn was refused, so ProjectE must not grant it.
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onKnowledgeChanged(final PlayerKnowledgeChangeEvent event) {
        // Our own writes are not for us to count.
        if (EmcKnowledgeManager.isSuppressed()) {
            return;
        }
        // Reconcile later from the queue rather than in the middle of the change.
        EmcKnowledgeManager.markPending(event.getPlayerUUID());
    }

    @SubscribeEvent
    public static void onLogin(final PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Reconcile runs first, so pending EMC, the Star drain and the cap are settled before
        // anything else is sent.
        EmcKnowledgeManager.syncKnowledge(player, true);
        LearnHelper.sendLearnStatus(player);
        NetworkHandler.syncPlayer(player);
        // Give the guide book on first join if configured, once per player.
        final ZoneManager registry = ZoneManager.get(player.f_8924_);
        final PlayerProgress state = registry.progressOf(player.m_20148_());
        // The flag is set before the book is handed over, so each player is given it at most once.
        if (CommonConfig.giveOnFirstJoin.get() && !state.gotGuide) {
            state.gotGuide = true;
            registry.m_77762_();
            player.m_150109_().m_150079_(new ItemStack(ItemRegistry.guideBook.get()));
            player.m_213846_(Component.m_237115_("message.elsazo.guide.given").m_130940_(ChatFormatting.GOLD));
        }
    }

    /** Refuses use of ProjectExpansion's Knowledge Sharing Book when configured to. */
    @SubscribeEvent
    public static void onRightClickItem(final PlayerInteractEvent.RightClickItem event) {
        if (!CommonConfig.blockKnowledgeSharingBook.get()) {
            return;
        }
        final ItemStack stack = event.getItemStack();
        if (!stack.m_41619_() && KNOWLEDGE_SHARING_BOOK.equals(ForgeRegistries.ITEMS.getKey(stack.m_41720_()))) {
            // Only the message and the audit depend on this check. The cancel below applies either
            // way.
            if (!event.getLevel().f_46443_) {
                event.getEntity().m_5661_(Component.m_237115_("message.elsazo.learn.sharing_book"), true);
                ZoneManager.get(event.getEntity().m_20194_())
                        .log("knowledge sharing book use refused for " + event.getEntity().m_36316_().getName());
            }
            // The use is cancelled whenever the item matches and the config block is on.
            event.setCanceled(true);
        }
    }
}
