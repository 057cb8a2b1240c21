/*
 * Registers the Ultima blocks, items, block entity types, entity types and effect in five deferred
 * registers, which register(mod) attaches to the mod bus. The Soul chest item adds the only logic.
 * On the server it refuses placement unless the player's zone from ZoneManager is in the player's
 * current dimension and contains the placement position. It also refuses while SoulLedger still
 * records a chest of theirs that counts as standing, and it drops a ledger entry whose block is
 * gone before placing. Block items and block entity types read their blocks through get() inside
 * their suppliers, so those calls wait for the block registry to fill.
 */
package dev.elsazo.ultima;

import dev.elsazo.core.MessageThrottle;
import dev.elsazo.core.MenuSync;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.data.ZoneState;
import dev.elsazo.ultima.rift.RiftBlocks;
import dev.elsazo.ultima.rift.RiftEntity;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Everything Ultima-related: the item, the Soul chest block, the Obelisk,
 * the rift blocks, and the effect and entities that go with them.
 */
public final class ModItems {
    private ModItems() {}

    /**
     * All five registers share the "elsazo" namespace, so one path such as "soul_chest" can name a
     * block, an item and a block entity without clashing.
     */
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "elsazo");
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "elsazo");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
        DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "elsazo");
    public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "elsazo");
    public static final DeferredRegister<MobEffect> EFFECTS = DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "elsazo");

    /**
     * Built from the constructor reference, so the effect has no settings of its own here.
     */
    public static final RegistryObject<ScaredEffect> SCARED_EFFECT = EFFECTS.register("scared", ScaredEffect::new);

    /**
     * The id string "wraith" given to the builder matches the registry path, not the SoulWisp
     * class name.
     */
    public static final RegistryObject<EntityType<SoulWisp>> SOUL_WISP = ENTITIES.register("wraith", () ->
        EntityType.Builder.<SoulWisp>m_20704_(SoulWisp::new, MobCategory.MISC)
            .m_20699_(1.4F, 3.6F)
            .m_20702_(10).m_20717_(1).m_20719_()
            .m_20712_("wraith"));

    public static final RegistryObject<UltimaItem> ULTIMA_ITEM = ITEMS.register("ultima",
        () -> new UltimaItem(new Item.Properties()));

    public static final RegistryObject<SoulItem> SOUL_ITEM = ITEMS.register("soul",
        () -> new SoulItem(new Item.Properties()));

    /**
     * A plain Item with no behaviour of its own, registered under "ultima_star".
     */
    public static final RegistryObject<Item> SOUL_PROJECTILE_ITEM = ITEMS.register("ultima_star",
        () -> new Item(new Item.Properties()));

    /**
     * The path "soul_chest" is reused for the block item and the block entity type below.
     */
    public static final RegistryObject<SoulChestBlock> SOUL_CHEST = BLOCKS.register("soul_chest", () ->
        new SoulChestBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283927_)
            .m_60913_(3.0F, 3_600_000.0F)
            .m_60918_(SoundType.f_222472_)
            .m_278166_(PushReaction.BLOCK)
            .m_60955_()
            .m_60953_(state -> 6)));

    public static final RegistryObject<BlockItem> SOUL_CHEST_ITEM = ITEMS.register("soul_chest", () ->
        new BlockItem(SOUL_CHEST.get(), new Item.Properties().m_41497_(Rarity.EPIC)) {
            // Checks run only when the placer is a ServerPlayer; with no player, or on the client,
            // the context goes straight to the super method unchecked.
            @Override
            public @NotNull InteractionResult m_40576_(@NotNull BlockPlaceContext ctx) {
                if (ctx.m_43723_() instanceof ServerPlayer p) {
                    // Zone and ledger are both keyed by PlayerIdentity.getPlayerUuid(p) rather
                    // than by the player's own UUID. Placement is refused when there is no zone,
                    // when the zone's dimension differs from the player's level, or when the
                    // context position falls outside the zone.
                    ZoneState core = ZoneManager.get(p.f_8924_).getZone(PlayerIdentity.getPlayerUuid(p));
                    if (core == null || !core.dimension.equals(p.m_9236_().m_46472_())
                        || !core.isWithinZone(ctx.m_8083_()))
                        return refuse(p, "message.elsazo.soul_chest.zone");
                    // The ledger is loaded from the server, so every level shares one map of chest
                    // locations.
                    SoulLedger st = SoulLedger.load(p.f_8924_);
                    SoulLedger.ChestLocation old = st.chests.get(PlayerIdentity.getPlayerUuid(p));
                    if (old != null) {
                        // An unloaded or missing level counts as the old chest still standing.
                        ServerLevel lvl = p.f_8924_.m_129880_(old.level());
                        // A loaded level whose block at the old position is still a SoulChestBlock
                        // also counts as standing. For example, if the old position is loaded and
                        // now holds some other block, still is false and the stale entry is
                        // removed.
                        boolean still = lvl == null || !lvl.m_46749_(old.pos())
                            || lvl.m_8055_(old.pos()).m_60734_() instanceof SoulChestBlock;
                        if (still) return refuse(p, "message.elsazo.soul_chest.one");
                        // The entry is dropped before the super call, so it stays removed whatever
                        // that call returns.
                        st.chests.remove(PlayerIdentity.getPlayerUuid(p));
                    }
                }
                // Reached on the client, for non-server placers, and after all checks pass.
                return super.m_40576_(ctx);
            }

            // Every refusal notifies the player and calls MenuSync.refreshMenu before returning
            // FAIL.
            private InteractionResult refuse(ServerPlayer p, String key) {
                MessageThrottle.sendError(p, Component.m_237115_(key));
                MenuSync.refreshMenu(p);
                // FAIL stops the placement, so the held stack is not used.
                return InteractionResult.FAIL;
            }

            @Override
            public void m_7373_(@NotNull ItemStack stack, @Nullable Level level,
                                @NotNull List<Component> tip, @NotNull TooltipFlag flag) {
                // The same gray line is added for every stack, whatever the level or flag.
                tip.add(Component.m_237115_("tooltip.elsazo.soul_chest")
                    .m_130940_(ChatFormatting.GRAY));
            }
        });

    public static final RegistryObject<ObeliskBlock> OBELISK = BLOCKS.register("ultima_obelisk", () ->
        new ObeliskBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283927_)
            .m_60913_(8.0F, 1200.0F)
            .m_60918_(SoundType.f_154678_)
            .m_60953_(state -> 7)
            .m_60955_()
            .m_60999_()));

    /**
     * Unlike the Soul chest item, this block item adds no placement checks, only a tooltip.
     */
    public static final RegistryObject<BlockItem> OBELISK_ITEM = ITEMS.register("ultima_obelisk", () ->
        new BlockItem(OBELISK.get(), new Item.Properties().m_41497_(Rarity.EPIC)) {
            @Override
            public void m_7373_(@NotNull ItemStack stack, @Nullable Level level,
                                @NotNull List<Component> tip, @NotNull TooltipFlag flag) {
                tip.add(Component.m_237115_("tooltip.elsazo.ultima_obelisk")
                    .m_130940_(ChatFormatting.GRAY));
            }
        });

    /**
     * Each block entity type is bound to exactly one block, fetched inside the supplier.
     */
    public static final RegistryObject<BlockEntityType<ObeliskBlock.ObeliskBlockEntity>> OBELISK_BLOCK_ENTITY =
        BLOCK_ENTITIES.register("ultima_obelisk", () ->
            BlockEntityType.Builder.m_155273_(ObeliskBlock.ObeliskBlockEntity::new, OBELISK.get()).m_58966_(null));

    public static final RegistryObject<BlockEntityType<SoulChestBlock.SoulChestBlockEntity>> SOUL_CHEST_BLOCK_ENTITY =
        BLOCK_ENTITIES.register("soul_chest", () ->
            BlockEntityType.Builder.m_155273_(SoulChestBlock.SoulChestBlockEntity::new, SOUL_CHEST.get()).m_58966_(null));

    /**
     * Both rift blocks come from nested classes in RiftBlocks and differ in their fixed per-state
     * values, 11 here and 9 for the panel.
     */
    public static final RegistryObject<RiftBlocks.RiftBlock> RIFT_BLOCK =
        BLOCKS.register("rift_portal", () -> new RiftBlocks.RiftBlock(
            BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283927_)
                .m_60913_(-1.0F, 3_600_000.0F).m_60910_().m_222994_()
                .m_60918_(SoundType.f_56744_).m_278166_(PushReaction.BLOCK)
                .m_60953_(state -> 11)));

    public static final RegistryObject<RiftBlocks.ClaimPanelBlock> CLAIM_PANEL_BLOCK =
        BLOCKS.register("rift_panel", () -> new RiftBlocks.ClaimPanelBlock(
            BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283889_)
                .m_60913_(-1.0F, 3_600_000.0F).m_222994_()
                .m_60918_(SoundType.f_154654_).m_278166_(PushReaction.BLOCK)
                .m_60953_(state -> 9)));

    /**
     * The builder id "rift_gate" matches the registry path.
     */
    public static final RegistryObject<EntityType<RiftEntity>> RIFT_ENTITY =
        ENTITIES.register("rift_gate", () ->
            EntityType.Builder.<RiftEntity>m_20704_(
                    RiftEntity::new, MobCategory.MISC)
                .m_20699_(2.0F, 3.0F).m_20702_(8).m_20717_(20)
                .m_20719_().m_20712_("rift_gate"));

    /**
     * The only one of the three entity types built without the m_20719_ call.
     */
    public static final RegistryObject<EntityType<SoulProjectile>> SOUL_PROJECTILE =
        ENTITIES.register("ultima_arrow", () ->
            EntityType.Builder.<SoulProjectile>m_20704_(SoulProjectile::new, MobCategory.MISC)
                .m_20699_(0.3F, 0.3F).m_20702_(6).m_20717_(1)
                .m_20712_("ultima_arrow"));

    /**
     * All five registers must be attached; a register left out leaves every object in it unfilled,
     * including those other suppliers call get() on.
     */
    public static void register(IEventBus mod) {
        ITEMS.register(mod);
        BLOCKS.register(mod);
        BLOCK_ENTITIES.register(mod);
        ENTITIES.register(mod);
        EFFECTS.register(mod);
    }
}
