/*
 * Forge event handlers that enforce the rift dimension's room rules for every player except those
 * in cleaning mode. Breaking, placing, using blocks and using entities are allowed only inside the
 * room and only as RiftData's build and container permissions allow. Protected blocks and items of
 * this mod or ProjectE are refused. Stash items cannot be placed, tossed or kept, since they are
 * ejected every tick. Selected damage types are cancelled, player-versus-player hits are cancelled
 * while PvP is off, explosions are stopped, and teleports by pearl or chorus fruit that land
 * outside the room are cancelled.
 */
package dev.elsazo.ultima.rift;

import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.stellar.forcefield.ForcefieldPaneBlock;
import dev.elsazo.ultima.ModItems;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.Container;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EnderChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.items.wrapper.PlayerMainInvWrapper;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Rift room protection. The rules hold for everyone in the rift dimension, the owner
 * included; only players in cleaning mode bypass them.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class RiftEvents {
    /** ProjectE's "player_attack" damage type. */
    private static final ResourceKey<DamageType> PLAYER_ATTACK_KEY =
            ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("projecte", "player_attack"));

    private RiftEvents() {}

    /**
     * Matches the level's dimension key against the rift key, so every check applies to the whole
     * rift dimension.
     */
    private static boolean isRiftLevel(Level level) {
        return level.m_46472_().equals(RiftManager.RIFT_LEVEL_KEY);
    }

    /**
     * The true flag shows the message in the action bar rather than in chat.
     */
    private static void deny(Player player, String key) {
        player.m_5661_(Component.m_237115_(key).m_130940_(ChatFormatting.DARK_PURPLE), true);
    }

    /** Items the room never lets a player use: anything from this mod or ProjectE, except the guide book. */
    private static boolean isProtectedItem(ItemStack stack) {
        // An empty stack or the guide book is never protected.
        if (stack.m_41619_() || stack.m_150930_(dev.elsazo.registry.ItemRegistry.guideBook.get())) {
            return false;
        }
        // The item's registry namespace decides; an unregistered item with a null key is not
        // protected.
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return key != null && (key.m_135827_().equals("elsazo")
                || key.m_135827_().equals("projecte"));
    }

    /** Blocks that stay unbreakable in the room, even for members with build access. */
    private static boolean isProtectedBlock(BlockState state) {
        // The pane test covers forcefield panes, plus the two room blocks defined in RiftBlocks.
        return ForcefieldPaneBlock.isPane(state)
                || state.m_60713_(ModItems.RIFT_BLOCK.get())
                || state.m_60713_(ModItems.CLAIM_PANEL_BLOCK.get());
    }

    /** Only members with build access may break blocks inside the room; anything else is never broken. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onBreak(BlockEvent.BreakEvent event) {
        // Events whose world is not a full Level are ignored.
        if (!(event.getLevel() instanceof Level level) || !isRiftLevel(level)) {
            return;
        }
        if (dev.elsazo.admin.CleaningMode.isCleaningActive(event.getPlayer())) {
            return;
        }
        // Outside the room, and for protected blocks anywhere, the break is cancelled silently for
        // everyone. Inside the room only a ServerPlayer without build access is stopped with a
        // message.
        if (RiftManager.isBlockInRoom(event.getPos()) && !isProtectedBlock(event.getState())) {
            if (event.getPlayer() instanceof ServerPlayer player
                    && !RiftData.get(player.f_8924_).mayBuild(PlayerIdentity.getPlayerUuid(player))) {
                event.setCanceled(true);
                deny(player, "message.elsazo.rift.no_build");
            }
        } else {
            event.setCanceled(true);
        }
    }

    /** Protected blocks cannot even be hit. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLeftClick(PlayerInteractEvent.LeftClickBlock event) {
        if (!isRiftLevel(event.getLevel()) || dev.elsazo.admin.CleaningMode.isCleaningActive(event.getEntity())) {
            return;
        }
        // Cancelling the left click keeps protected blocks from being hit at all, not only from
        // being broken.
        if (isProtectedBlock(event.getLevel().m_8055_(event.getPos()))) {
            event.setCanceled(true);
        }
    }

    /**
     * Checks run in order and the first match wins: outside the room cancels silently, no build
     * access gives no_build, a mod block or a held stash item gives no_storing, and the one block
     * compared last gives no_hoppers.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof Level level) || !isRiftLevel(level)) {
            return;
        }
        Block block = event.getPlacedBlock().m_60734_();
        ResourceLocation blockId = ForgeRegistries.BLOCKS.getKey(block);
        // Every block registered under "elsazo" counts here, whatever kind of block it is.
        boolean storageMod = blockId != null && blockId.m_135827_().equals("elsazo");
        // A player in cleaning mode skips every check, even the room bounds.
        if (event.getEntity() instanceof ServerPlayer player) {
            if (dev.elsazo.admin.CleaningMode.isCleaningActive(player)) {
                return;
            }
            RiftData data = RiftData.get(player.f_8924_);
            if (!RiftManager.isBlockInRoom(event.getPos())) {
                event.setCanceled(true);
            } else if (!data.mayBuild(PlayerIdentity.getPlayerUuid(player))) {
                event.setCanceled(true);
                deny(player, "message.elsazo.rift.no_build");
            } else if (storageMod || isHoldingBlockItem(player, block)) {
                event.setCanceled(true);
                deny(player, "message.elsazo.rift.no_storing");
            } else if (block == Blocks.f_50332_) {
                event.setCanceled(true);
                deny(player, "message.elsazo.rift.no_hoppers");
            }
        } else if (storageMod || !RiftManager.isBlockInRoom(event.getPos())) {
            // Placement without a player: no blocks of this mod, and nothing outside the room.
            event.setCanceled(true);
        }
    }

    /** Whether the player holds the placed block as a rift stash item in either hand. */
    private static boolean isHoldingBlockItem(ServerPlayer player, Block block) {
        // Both the main and off hand are checked, since either could be the one placing.
        for (ItemStack stack : new ItemStack[]{player.m_21205_(), player.m_21206_()}) {
            if (stack.m_41720_() instanceof BlockItem blockItem
                    && blockItem.m_40614_() == block && RiftManager.isRiftStash(stack)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Room containers follow the ledger's per-member container access, kept separate from
     * build access.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!isRiftLevel(event.getLevel())) {
            return;
        }
        if (dev.elsazo.admin.CleaningMode.isCleaningActive(event.getEntity())) {
            return;
        }
        ItemStack held = event.getItemStack();
        // Only the item's use is denied here, so the block itself may still react to the click.
        if (isProtectedItem(held) || held.m_150930_(Items.f_42694_)) {
            event.setUseItem(Event.Result.DENY);
        }
        // Container and build checks need the server player's identity and the saved data.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        RiftData data = RiftData.get(player.f_8924_);
        BlockState state = event.getLevel().m_8055_(event.getPos());
        // Protected blocks return early, so their own use handling, such as the panel's, still
        // runs.
        if (isProtectedBlock(state)) {
            return;
        }
        // A container is a block entity implementing Container, or an ender chest, which has no
        // such block entity.
        boolean container = event.getLevel().m_7702_(event.getPos()) instanceof Container
                || state.m_60734_() instanceof EnderChestBlock;
        // Containers depend only on container access, never on build access. For example, a member
        // with containers on and build off can open a chest but not use a lever.
        if (container && !data.canUseContainers(PlayerIdentity.getPlayerUuid(player))) {
            event.setUseBlock(Event.Result.DENY);
            deny(player, "message.elsazo.rift.no_containers");
        } else if (!container && !data.mayBuild(PlayerIdentity.getPlayerUuid(player))) {
            // Without build access the block cannot be used, nor a held block or bucket.
            event.setUseBlock(Event.Result.DENY);
            // Blocks and buckets in hand are also denied, so a non-builder cannot place or pour
            // through a block click.
            if (held.m_41720_() instanceof BlockItem || held.m_41720_() instanceof BucketItem) {
                event.setUseItem(Event.Result.DENY);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onUseItem(PlayerInteractEvent.RightClickItem event) {
        if (!isRiftLevel(event.getLevel()) || dev.elsazo.admin.CleaningMode.isCleaningActive(event.getEntity())) {
            return;
        }
        ItemStack stack = event.getItemStack();
        if (isProtectedItem(stack)) {
            event.setCanceled(true);
            // The message goes only to server players, but the use is cancelled on both sides.
            if (event.getEntity() instanceof ServerPlayer player) {
                deny(player, "message.elsazo.rift.no_abilities");
            }
            return;
        }
        // Buckets used in the air follow build access as well, matching the block-click rule.
        if (stack.m_41720_() instanceof BucketItem && event.getEntity() instanceof ServerPlayer player
                && !RiftData.get(player.f_8924_).mayBuild(PlayerIdentity.getPlayerUuid(player))) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (!isRiftLevel(event.getLevel())) {
            return;
        }
        // Entity use is cancelled for non-builders and for anyone holding a stash item, whatever
        // the entity.
        if (event.getEntity() instanceof ServerPlayer player
                && !dev.elsazo.admin.CleaningMode.isCleaningActive(player)
                && (!RiftData.get(player.f_8924_).mayBuild(PlayerIdentity.getPlayerUuid(player))
                || RiftManager.isRiftStash(event.getItemStack()))) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onEntityInteractAt(PlayerInteractEvent.EntityInteractSpecific event) {
        if (!isRiftLevel(event.getLevel())) {
            return;
        }
        // The position-specific interaction follows the same rule as the plain one above.
        if (event.getEntity() instanceof ServerPlayer player
                && !dev.elsazo.admin.CleaningMode.isCleaningActive(player)
                && (!RiftData.get(player.f_8924_).mayBuild(PlayerIdentity.getPlayerUuid(player))
                || RiftManager.isRiftStash(event.getItemStack()))) {
            event.setCanceled(true);
        }
    }

    /** A tossed rift stash item goes back into the inventory when it fits there. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onToss(ItemTossEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player) || !isRiftLevel(player.m_9236_())) {
            return;
        }
        if (dev.elsazo.admin.CleaningMode.isCleaningActive(player)) {
            return;
        }
        ItemStack tossed = event.getEntity().m_32055_();
        // A copy is offered to the inventory; only if all of it fits is the toss cancelled, otherwise
        // the item drops normally.
        PlayerMainInvWrapper inventory = new PlayerMainInvWrapper(player.m_150109_());
        if (RiftManager.isRiftStash(tossed)
                && ItemHandlerHelper.insertItemStacked(inventory, tossed.m_41777_(), true).m_41619_()) {
            // The real insert uses a fresh copy, so the tossed entity's stack is not modified.
            ItemHandlerHelper.insertItemStacked(inventory, tossed.m_41777_(), false);
            event.setCanceled(true);
            // The inventory menu is resent because the client has already removed the tossed item
            // on its side.
            player.f_36095_.m_150429_();
            deny(player, "message.elsazo.rift.no_storing");
        }
    }

    /** Rift stash items are ejected at the end of every player tick in the rift. */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick at the END phase, only for server players in the rift and not in
        // cleaning mode.
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player)
                || !isRiftLevel(player.m_9236_()) || dev.elsazo.admin.CleaningMode.isCleaningActive(player)) {
            return;
        }
        RiftManager.ejectStashItems(player);
    }

    /**
     * Player-attack, Ultima and scythe damage never applies in the rift; players only hurt
     * each other while PvP is on.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttack(LivingAttackEvent event) {
        // Highest priority cancels these attacks before other listeners see them, and only on the
        // server.
        if (!isRiftLevel(event.getEntity().m_9236_()) || event.getEntity().m_9236_().f_46443_) {
            return;
        }
        DamageSource source = event.getSource();
        boolean serverAuthoredRiftAttack = source.m_276093_(PLAYER_ATTACK_KEY)
                || source.m_276093_(dev.elsazo.ultima.UltimaAbility.ULTIMA_DAMAGE)
                || source.m_276093_(dev.elsazo.ultima.UltimaAbility.ULTIMA_SWORD_DAMAGE)
                || source.m_269533_(DamageTypeTags.f_268415_)
                || source.m_276093_(dev.elsazo.ultima.UltimaScythe.WRAITH_DAMAGE_TYPE);
        // Each of these damage types is cancelled for every victim in the rift, whatever the PvP
        // setting.
        if (serverAuthoredRiftAttack) {
            event.setCanceled(true);
            return;
        }
        // Only hits between two different players are affected, so self-inflicted and mob damage
        // still land. The victim's server is needed to load the rift data.
        if (event.getEntity() instanceof Player victim
                && source.m_7639_() instanceof Player attacker && attacker != victim
                && victim.m_20194_() != null
                && !RiftData.get(victim.m_20194_()).pvp) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Start event) {
        // Cancelled at the start, so no explosion in the rift dimension affects blocks or
        // entities.
        if (isRiftLevel(event.getLevel())) {
            event.setCanceled(true);
        }
    }

    /** Ender pearls and chorus fruit may not take anyone outside the room. */
    @SubscribeEvent
    public static void onPearl(EntityTeleportEvent.EnderPearl event) {
        // A pearl landing inside the room is allowed; one landing outside it is cancelled.
        if (isRiftLevel(event.getEntity().m_9236_()) && !RiftManager.isInsideRoom(event.getTarget())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onChorus(EntityTeleportEvent.ChorusFruit event) {
        // Chorus fruit follows the same rule as pearls: only a destination outside the room is
        // cancelled.
        if (isRiftLevel(event.getEntity().m_9236_()) && !RiftManager.isInsideRoom(event.getTarget())) {
            event.setCanceled(true);
        }
    }
}
