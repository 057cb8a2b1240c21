/*
 * Makes a 2x2 bounty board whose origin cell holds a block entity with the placing player as owner
 * and a short list of posters for the largest bounty totals. When a server player places the
 * origin cell, the code stores the owner and registers the position in BountyData.spots under that
 * owner. It then builds the posters at once and sends a block update. Replacing the board with a
 * different block drops that spot, but only when the spot still names this position and dimension.
 * A static tick handler walks a copy of every registered spot once per 100 ticks and rebuilds the
 * posters of reachable boards. Posters reach clients in the tag built by m_5995_, which m_142466_
 * parses back into the same records.
 */
package dev.elsazo.bounty;

import dev.elsazo.big.ShapedBlock;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.network.BountyListPacket;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Mod.EventBusSubscriber(modid = "elsazo")
public class BountyBoardBlock extends ShapedBlock implements EntityBlock {
    /**
     * Caps the poster list: updatePosters keeps at most this many of the sorted bounties, so with
     * 7 bounties only the top 4 become posters.
     */
    public static final int MAX_SHOWN = 4;
    // Collision/outline boxes of the two-block-wide board, in pixels
    private static final double[][] SHAPES = {
        {13, 0, 5, 16, 32, 11}, {-16, 0, 5, -13, 32, 11},
        {-13, 5, 6, 13, 29, 10}, {-17, 29, 3, 17, 32, 13},
    };

    public BountyBoardBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * The 2x2 footprint matches SHAPES, whose boxes span -17 to 17 pixels across and 0 to 32
     * pixels up, i.e. about two blocks each way.
     */
    @Override public int getWidth() { return 2; }
    @Override public int getHeight() { return 2; }
    @Override protected double[][] getShapes() { return SHAPES; }

    @Nullable
    @Override
    public BlockEntity m_142194_(@NotNull BlockPos pos, @NotNull BlockState state) {
        // Only the cell where isOrigin holds gets a block entity. The other cells of the 2x2 board
        // have none, so lookups must first resolve to that cell.
        return isOrigin(state) ? new BountyBoardBlockEntity(pos, state) : null;
    }

    /**
     * Does nothing beyond the parent call unless a server player placed the origin cell and that
     * cell holds a board entity, so other cells and non-player placers leave ownership and
     * BountyData untouched.
     */
    @Override
    public void m_6402_(@NotNull Level level, @NotNull BlockPos pos, @NotNull BlockState state,
                        @Nullable LivingEntity placer, @NotNull ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        if (!(placer instanceof ServerPlayer player) || !isOrigin(state)
                || !(level.m_7702_(pos) instanceof BountyBoardBlockEntity board)) return;
        // The owner id comes from PlayerIdentity, and the same id keys BountyData.spots, so the
        // removal check below and the one-board check in BountyBoardItem look it up the same way.
        board.owner = PlayerIdentity.getPlayerUuid(player);
        board.m_6596_();
        BountyData data = BountyData.get(player.f_8924_);
        // put overwrites any earlier spot of this owner, so each owner maps to at most one board
        // position.
        data.spots.put(board.owner, new BountyData.BountySpot(level.m_46472_(), pos.m_7949_()));
        data.m_77762_();
        // Fills the posters now instead of waiting up to 100 ticks for onServerTick.
        board.updatePosters(player.f_8924_);
        // A block update with flag 2 sends the freshly built poster list to clients.
        level.m_7260_(pos, state, state, 2);
    }

    @Override
    protected InteractionResult onUse(Level level, BlockPos pos, Player player, InteractionHand hand) {
        // When f_46443_ is set the use succeeds without syncing; otherwise a server player is sent
        // the bounty list for this position and the result is CONSUME.
        if (level.f_46443_) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer serverPlayer) BountyListPacket.sync(serverPlayer, pos);
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_6810_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos,
                        @NotNull BlockState newState, boolean movedByPiston) {
        // Only a change to a different block type counts, and the spot must still name this exact
        // position and dimension, so a board the owner registered elsewhere keeps its spot.
        if (!state.m_60713_(newState.m_60734_()) && level instanceof ServerLevel serverLevel
                && level.m_7702_(pos) instanceof BountyBoardBlockEntity board && board.owner != null) {
            BountyData data = BountyData.get(serverLevel.m_7654_());
            BountyData.BountySpot spot = data.spots.get(board.owner);
            if (spot != null && spot.pos().equals(pos) && spot.dimension().equals(level.m_46472_())) {
                data.spots.remove(board.owner);
                data.m_77762_();
            }
        }
        // The block entity is read before the parent call.
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }

    // Refreshes every loaded board once every 100 ticks
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        MinecraftServer server = event.getServer();
        // Work happens only in the END phase when the tick counter modulo 100 is 17, e.g. at ticks
        // 17, 117 and 217.
        if (event.phase != TickEvent.Phase.END || server.m_129921_() % 100 != 17) return;
        // Iterating a copy keeps edits to spots made during poster or block updates from
        // disturbing the loop.
        for (BountyData.BountySpot spot : new ArrayList<>(BountyData.get(server).spots.values())) {
            ServerLevel level = server.m_129880_(spot.dimension());
            // A spot whose dimension has no level, whose position fails m_46749_, or which holds
            // no board entity is skipped but stays in the map.
            if (level != null && level.m_46749_(spot.pos())
                    && level.m_7702_(spot.pos()) instanceof BountyBoardBlockEntity board) {
                board.updatePosters(server);
            }
        }
    }

    /**
     * Exists only at the origin cell. owner is package-visible so the block can set it, and each
     * poster carries a display name and reward text that are already formatted.
     */
    public static class BountyBoardBlockEntity extends BlockEntity {
        @Nullable UUID owner;
        public final List<Poster> posters = new ArrayList<>();

        public BountyBoardBlockEntity(BlockPos pos, BlockState state) {
            super(BountyRegistry.BOUNTY_BOARD_ENTITY.get(), pos, state);
        }

        @Nullable public UUID getOwner() { return owner; }

        // Shows the highest bounties, largest first
        void updatePosters(MinecraftServer server) {
            BountyData data = BountyData.get(server);
            List<Map.Entry<UUID, BountyData.BountyEntry>> sorted = new ArrayList<>(data.bounties.entrySet());
            sorted.sort((a, b) -> b.getValue().total().compareTo(a.getValue().total()));
            List<Poster> freshPosters = new ArrayList<>();
            for (int i = 0; i < Math.min(MAX_SHOWN, sorted.size()); i++) {
                BigInteger amount = sorted.get(i).getValue().total();
                freshPosters.add(new Poster(sorted.get(i).getKey(),
                        PlayerIdentity.displayName(server, sorted.get(i).getKey()), formatEmc(amount)));
            }
            if (freshPosters.equals(posters)) return;
            posters.clear();
            posters.addAll(freshPosters);
            // No update is sent while f_58857_ is null; otherwise a flag 2 block update pushes the
            // new list.
            if (f_58857_ != null) f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
        }

        /**
         * Divides by 1000 while the value would round to at least 1000, up to the Q suffix. It
         * then prints one decimal below 10 and none otherwise. Examples: 1234567 becomes 1.234567
         * at index 2, giving 1.2M EMC; 999400 stops at 999.4 and gives 999K EMC; 999600 passes
         * 999.5 and gives 1.0M EMC. Past Q it stops dividing, so 10^21 gives 1000000Q EMC.
         * Locale.ROOT keeps the decimal point a dot everywhere.
         */
        static String formatEmc(BigInteger value) {
            double numeric = value.doubleValue();
            String[] units = {"", "K", "M", "B", "T", "Q"};
            int index = 0;
            while (numeric >= 999.5 && index < units.length - 1) {
                numeric /= 1000;
                index++;
            }
            String pattern = index == 0 ? "%.0f" : (numeric < 10 ? "%.1f" : "%.0f");
            return String.format(Locale.ROOT, pattern, numeric) + units[index] + " EMC";
        }

        @Override
        protected void m_183515_(@NotNull CompoundTag tag) {
            super.m_183515_(tag);
            // Only Owner is written here, so posters read back from this tag stay empty until the
            // next updatePosters.
            if (owner != null) tag.m_128362_("Owner", owner);
        }

        @Override
        public void m_142466_(@NotNull CompoundTag tag) {
            super.m_142466_(tag);
            owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
            // 9 is the NBT list type and 10 the compound type of its entries. A tag without a
            // Posters list, like the one saved above, leaves the current posters in place.
            if (!tag.m_128425_("Posters", 9)) return;
            posters.clear();
            ListTag list = tag.m_128437_("Posters", 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.m_128728_(i);
                posters.add(new Poster(entry.m_128342_("Id"), entry.m_128461_("Name"), entry.m_128461_("Reward")));
            }
        }

        /**
         * Writes the owner and every poster's Id, Name and Reward in the layout that m_142466_
         * reads back.
         */
        @NotNull @Override
        public CompoundTag m_5995_() {
            CompoundTag tag = new CompoundTag();
            if (owner != null) tag.m_128362_("Owner", owner);
            ListTag list = new ListTag();
            for (Poster poster : posters) {
                CompoundTag entry = new CompoundTag();
                entry.m_128362_("Id", poster.id);
                entry.m_128359_("Name", poster.name);
                entry.m_128359_("Reward", poster.reward);
                list.add(entry);
            }
            tag.m_128365_("Posters", list);
            return tag;
        }

        @Nullable @Override
        public Packet<ClientGamePacketListener> m_58483_() {
            return ClientboundBlockEntityDataPacket.m_195640_(this);
        }

        @Override
        public AABB getRenderBoundingBox() {
            // The origin cell's box widened by m_82400_(2) reaches the board's other cells.
            return new AABB(f_58858_).m_82400_(2);
        }
    }

    /**
     * updatePosters relies on record equality over all three fields to skip unchanged lists.
     */
    public record Poster(UUID id, String name, String reward) { }
}
