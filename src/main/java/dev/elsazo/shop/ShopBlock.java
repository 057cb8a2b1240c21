/*
 * Defines the shop multi-block: its 2×2 footprint, its collision boxes, which part carries the
 * shop's block entity, and what placing, using, mining and removing it do. When a server player
 * places the origin part, the owner is written onto the origin's entity, the location is recorded
 * in ShopSavedData and the listings are synced. Using any part hands a server player to
 * ShopHandler.openShop. Mining gives zero progress while the shop counts as active, unless the
 * player is in cleaning mode. Removing the block drops its stock and earnings and clears the saved
 * location. getShopEntity is the common route from any clicked part back to the origin's entity.
 */
package dev.elsazo.shop;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import dev.elsazo.admin.CleaningMode;
import dev.elsazo.big.ShapedBlock;
import dev.elsazo.data.PlayerIdentity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The shop: a player-owned multi-block, two blocks wide and two blocks tall. Only the origin part
 * carries the {@link ShopBlockEntity}; breaking the shop drops its stock and earnings.
 */
public class ShopBlock extends ShapedBlock implements EntityBlock {
    // Collision parts, in pixels relative to the origin block.
    private static final double[][] SHAPES = {
        new double[]
                {-16.0, 0.0, 2.0, 16.0, 14.0, 11.0}, // counter
        new double[]
                {14.0, 0.0, 0.0, 16.0, 29.0, 2.0}, // corner posts
        new double[] {-16.0, 0.0, 0.0, -14.0, 29.0, 2.0},
        new double[] {14.0, 0.0, 13.0, 16.0, 29.0, 16.0},
        new double[] {-16.0, 0.0, 13.0, -14.0, 29.0, 16.0},
        new double[] {-16.0, 11.0, 11.0, 16.0, 13.0, 16.0}, // beam
        new double[] {-17.0, 26.0, -3.0, 17.0, 32.0, 16.0}
    }; // roof

    public ShopBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public int getWidth() {
        return 2;
    }

    @Override
    public int getHeight() {
        return 2;
    }

    @Override
    protected double[][] getShapes() {
        // All boxes are measured from the origin block, so values below 0 or above 16 reach into
        // the neighbouring part and the block above; for example, the roof spans x -17 to 17 and y
        // 26 to 32.
        return SHAPES;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(@NotNull BlockPos pos, @NotNull BlockState state) {
        // Only the origin part gets an entity and every other part gets null, so code that starts
        // from an arbitrary part must first resolve the origin, as getShopEntity does.
        return isOrigin(state) ? new ShopBlockEntity(pos, state) : null;
    }

    @Nullable
    public ShopBlockEntity getShopEntity(BlockGetter level, BlockPos clicked, BlockState state) {
        // The clicked part and its state are mapped to the origin first. The result is null when
        // the origin holds no ShopBlockEntity, so every caller has to handle null.
        return level.m_7702_(getOrigin(clicked, state)) instanceof ShopBlockEntity shopBlockEntity
                ? shopBlockEntity
                : null;
    }

    @Override
    public void m_6402_(
            @NotNull Level level,
            @NotNull BlockPos pos,
            @NotNull BlockState state,
            @Nullable LivingEntity placer,
            @NotNull ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        // Ownership is set only for a ServerPlayer placing the origin part. Any other placer, or a
        // call on the client, leaves the entity ownerless and adds no saved-data entry.
        if (placer instanceof ServerPlayer player
                && isOrigin(state)
                && level.m_7702_(pos) instanceof ShopBlockEntity shopBlockEntity) {
            shopBlockEntity.owner = PlayerIdentity.getPlayerUuid(player);
            shopBlockEntity.ownerName =
                    PlayerIdentity.displayName(player.f_8924_, shopBlockEntity.owner);
            // Locations are keyed by owner, so placing a second shop replaces the owner's earlier
            // entry.
            ShopSavedData.get(player.f_8924_)
                    .setLocation(shopBlockEntity.owner, level.m_46472_(), pos);
            // syncShop marks the entity changed, mirrors the listings into the saved data and
            // sends a block update so clients get the display data.
            shopBlockEntity.syncShop();
        }
    }

    @Override
    protected InteractionResult onUse(
            Level level, BlockPos pos, Player player, InteractionHand hand) {
        // The client only reports success; the menu itself is opened on the server.
        if (level.f_46443_) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer serverPlayer) {
            ShopHandler.openShop(serverPlayer, pos);
        }
        // CONSUME is returned on the server whether or not a menu was opened.
        return InteractionResult.CONSUME;
    }

    @Override
    public float m_5880_(
            @NotNull BlockState state,
            @NotNull Player player,
            @NotNull BlockGetter level,
            @NotNull BlockPos pos) {
        // Players in cleaning mode break shops normally.
        if (player instanceof ServerPlayer clean && CleaningMode.isCleaningActive(clean)) {
            return super.m_5880_(state, player, level, pos);
        }
        // Otherwise mining depends on the shop's state: the synced open flag on the client,
        // the server-side check on the server.
        ShopBlockEntity shop = getShopEntity(level, pos, state);
        // Traced: a missing entity can be mined. On the client, a shop whose synced open flag is
        // true can be mined and one whose flag is false yields 0. On the server, a shop that
        // ShopHandler reports as abandoned can be mined and any other yields 0.
        boolean dormantOwnOrEmpty =
                shop == null
                        || !(shop.m_58904_() != null && shop.m_58904_().f_46443_
                                ? !shop.open
                                : !ShopHandler.isAbandoned(shop));
        return dormantOwnOrEmpty ? super.m_5880_(state, player, level, pos) : 0.0F;
    }

    @Override
    public void m_6810_(
            @NotNull BlockState state,
            @NotNull Level level,
            @NotNull BlockPos pos,
            @NotNull BlockState newState,
            boolean moved) {
        // Runs only when the block is replaced by a different block, on the server, at a position
        // holding the shop entity, which is the origin. Other parts and same-block state changes
        // drop nothing.
        if (!state.m_60713_(newState.m_60734_())
                && level instanceof ServerLevel serverLevel
                && level.m_7702_(pos) instanceof ShopBlockEntity shopBlockEntity) {
            for (ShopListing listing : shopBlockEntity.listings) {
                // Drop the listing's remaining stock in stack-sized batches.
                ItemStack drop =
                        listing.mode == ShopListing.ListingMode.SELL
                                ? listing.item
                                : listing.priceItem;
                long left = listing.stock;
                while (left > 0 && !drop.m_41619_()) {
                    // Example: a stock of 100 with a stack limit of 64 drops 64, then 36. The
                    // empty-item check stops the loop from spinning on a listing whose item is
                    // empty but has stock.
                    int batch = (int) Math.min(left, drop.m_41741_());
                    Containers.m_18992_(
                            serverLevel,
                            pos.m_123341_() + 0.5,
                            pos.m_123342_() + 0.5,
                            pos.m_123343_() + 0.5,
                            drop.m_255036_(batch));
                    left -= batch;
                }
            }
            // The earnings container's contents are dropped at the origin position as well.
            Containers.m_19002_(serverLevel, pos, shopBlockEntity.earnings);
            // Forget the shop's entry in the world-wide record.
            if (shopBlockEntity.owner != null) {
                // removeLocation only clears the entry if it still names this dimension and
                // position, so breaking an owner's older shop leaves their newer record intact.
                ShopSavedData.get(serverLevel.m_7654_())
                        .removeLocation(shopBlockEntity.owner, level.m_46472_(), pos);
            }
        }
        // The base removal call comes after the drops, so the entity's data is read first.
        super.m_6810_(state, level, pos, newState, moved);
    }
}
