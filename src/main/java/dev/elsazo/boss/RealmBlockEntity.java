package dev.elsazo.boss;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Block entity of the EMC Stargate: stores the owner UUID and keeps the
 * two-block portal column above the stargate in sync with whether its
 * realm accepts players.
 */
public class RealmBlockEntity extends BlockEntity {
    @Nullable
    private UUID ownerId;

    public RealmBlockEntity(BlockPos pPos, BlockState pBlockState) {
        super(BossRegistry.stargateBlockEntity.get(), pPos, pBlockState);
    }

    @Nullable
    public UUID getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(@Nullable UUID ownerId) {
        this.ownerId = ownerId;
        this.m_6596_();
    }

    public static void tick(Level pLevel, BlockPos pPos, BlockState pState, RealmBlockEntity pBlockEntity) {
        // Each stargate does its work once every 10 ticks. The position-derived offset spreads
        // different stargates across different ticks.
        if (!(pLevel instanceof ServerLevel level) || (level.m_46467_() + pPos.m_121878_()) % 10 != 0) {
            return;
        }
        boolean active = RealmBlock.isActiveRealmBlock(pState);
        if (RealmBoss.acceptsPlayers(active)) {
            updateStructure(level, pPos, active);
        } else {
            clearStructure(level, pPos);
        }
    }

    /** Portal column above the stargate. Only in place of air or existing portal blocks. */
    static void updateStructure(ServerLevel level, BlockPos pPos, boolean active) {
        BlockState replacement = BossRegistry.realmPortal.get().m_49966_()
                .m_61124_(CelestialBlock.CELESTIAL, active);
        // check first, place after — don't leave half a column if one of the
        // two blocks doesn't fit
        for (int i = 1; i <= 2; i++) {
            BlockState above = level.m_8055_(pPos.m_6630_(i));
            // Any block other than air or portal in either spot leaves the whole column untouched.
            if (!above.m_60795_() && !above.m_60713_(BossRegistry.realmPortal.get())) {
                return;
            }
        }
        for (int i = 1; i <= 2; i++) {
            // The state is compared before writing, so a column that is already correct triggers
            // no block change.
            if (level.m_8055_(pPos.m_6630_(i)) != replacement) {
                level.m_7731_(pPos.m_6630_(i), replacement, 2);
            }
        }
    }

    /** Takes the structure back (when the stargate goes dormant or disappears). */
    static void clearStructure(ServerLevel level, BlockPos pPos) {
        for (int i = 1; i <= 2; i++) {
            // Only portal blocks are removed; anything else placed in those spots stays.
            if (level.m_8055_(pPos.m_6630_(i)).m_60713_(BossRegistry.realmPortal.get())) {
                level.m_7731_(pPos.m_6630_(i), Blocks.f_50016_.m_49966_(), 2);
            }
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Re-register the stargate when its chunk loads.
        if (f_58857_ instanceof ServerLevel serverLevel && ownerId != null) {
            BossSaveData.get(serverLevel.m_7654_())
                    .track(serverLevel.m_46472_(), f_58858_, ownerId,
                            RealmBlock.isActiveRealmBlock(m_58900_()));
        }
    }

    @Override
    protected void m_183515_(@NotNull CompoundTag pTag) {
        super.m_183515_(pTag);
        // null until an owner has been set
        if (ownerId != null) {
            pTag.m_128362_("Owner", ownerId);
        }
    }

    @Override
    public void m_142466_(@NotNull CompoundTag pTag) {
        super.m_142466_(pTag);
        // A missing tag reads back as no owner.
        this.ownerId = pTag.m_128403_("Owner") ? pTag.m_128342_("Owner") : null;
    }
}
