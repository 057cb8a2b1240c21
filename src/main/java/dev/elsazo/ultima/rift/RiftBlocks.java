/*
 * Defines the block types of the rift room, all built on one base that cannot be blown up,
 * destroyed by entities, harvested or copied with pick-block. One block has no collision and sends
 * a live server player who enters it out of the rift, while spawning particles and an occasional
 * sound on the client. The other is a control panel. It answers only the owner, by sending them
 * the sync packet, and tells anyone else that only the owner may use it.
 */
package dev.elsazo.ultima.rift;

import dev.elsazo.data.PlayerIdentity;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3f;

/**
 * Indestructible blocks of the rift room: unharvestable, immune to explosions and to
 * destruction by entities, and without a pick-block item.
 */
public final class RiftBlocks {
    /**
     * Holder for the nested block classes; never instantiated.
     */
    private RiftBlocks() {}

    /** Base for the indestructible blocks. */
    private abstract static class IndestructibleBlock extends Block {
        IndestructibleBlock(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        public float getExplosionResistance(@NotNull BlockState state, @NotNull BlockGetter level, @NotNull BlockPos pos,
                                            @NotNull Explosion explosion) {
            // The largest float, so no explosion strength can overcome it.
            return Float.MAX_VALUE;
        }

        /**
         * Left empty so the inherited handling, which would remove the block, never runs.
         */
        @Override
        public void onBlockExploded(BlockState state, Level level, BlockPos pos, Explosion explosion) {
            // Explosions never touch the room.
        }

        @Override
        public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
            return false;
        }

        /**
         * Returning false means a player who breaks it gets no drops.
         */
        @Override
        public boolean canHarvestBlock(BlockState state, BlockGetter level, BlockPos pos, Player player) {
            return false;
        }

        @Override
        public @NotNull ItemStack getCloneItemStack(@NotNull BlockState state, @NotNull HitResult target,
                                                    @NotNull BlockGetter level, @NotNull BlockPos pos, @NotNull Player player) {
            // Pick-block yields the empty stack, so creative players cannot copy it.
            return ItemStack.f_41583_;
        }
    }

    /** A rift block without collision. A living player inside it is sent back out of the rift. */
    public static class RiftBlock extends IndestructibleBlock {
        public RiftBlock(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        public @NotNull VoxelShape m_5939_(@NotNull BlockState state, @NotNull BlockGetter level,
                                           @NotNull BlockPos pos, @NotNull CollisionContext context) {
            // Empty collision lets players walk into the block so the entity-inside callback can
            // fire.
            return Shapes.m_83040_();
        }

        @Override
        public void m_7892_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos, @NotNull Entity entity) {
            // Runs only on the server, for a ServerPlayer who is alive and not riding anything.
            // The callback fires on every tick of overlap, so returnFromRift is called again until
            // the player is moved out.
            if (!level.f_46443_ && entity instanceof ServerPlayer player
                    && !player.m_20159_() && player.m_6084_()) {
                RiftManager.returnFromRift(player);
            }
        }

        @Override
        public void m_214162_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos,
                              @NotNull RandomSource random) {
            // x and y are random within the block, and z sits 1.02 out, just past one face, so
            // particles appear on that face.
            double px = pos.m_123341_() + random.m_188500_();
            double py = pos.m_123342_() + random.m_188500_();
            double pz = pos.m_123343_() + 1.02;
            level.m_7106_(new DustParticleOptions(new Vector3f(0.62F, 0.16F, 1.0F), 1.0F),
                    px, py, pz, 0.0, 0.0, 0.0);
            // A 1-in-6 chance adds a second particle drifting along +z at 0.05 per tick.
            if (random.m_188503_(6) == 0) {
                level.m_7106_(ParticleTypes.f_123789_, px, py, pz, 0.0, 0.0, 0.05);
            }
            // A 1-in-60 chance plays a quiet sound at the block centre; pitch is 0.45 plus up to
            // 0.1, so it falls between 0.45 and just under 0.55.
            if (random.m_188503_(60) == 0) {
                level.m_7785_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5,
                        SoundEvents.f_12286_, SoundSource.BLOCKS, 0.12F, 0.45F + random.m_188501_() * 0.1F, false);
            }
        }
    }

    /** The rift's control panel; only the owner may open it. */
    public static class ClaimPanelBlock extends IndestructibleBlock {
        public ClaimPanelBlock(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        public @NotNull InteractionResult m_6227_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos,
                                                  @NotNull Player player, @NotNull InteractionHand hand,
                                                  @NotNull BlockHitResult result) {
            if (level.f_46443_) {
                // The client reports success straight away, while the server decides what actually
                // happens.
                return InteractionResult.SUCCESS;
            }
            if (player instanceof ServerPlayer serverPlayer) {
                if (PlayerIdentity.getPlayerUuid(serverPlayer).equals(RiftData.get(serverPlayer.f_8924_).owner)) {
                    PlayerSyncPacket.send(serverPlayer);
                    level.m_5594_(null, pos, SoundEvents.f_12376_, SoundSource.BLOCKS, 0.4F, 1.4F);
                } else {
                    serverPlayer.m_5661_(Component.m_237115_("message.elsazo.rift.panel_owner")
                            .m_130940_(ChatFormatting.DARK_PURPLE), true);
                }
            }
            // The server always consumes the click, so nothing else handles it, whether or not the
            // player owns the rift.
            return InteractionResult.CONSUME;
        }
    }
}
