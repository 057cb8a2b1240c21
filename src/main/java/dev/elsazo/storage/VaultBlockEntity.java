/*
 * Block entity for a vault that stores only the owner UUID and drives the lid. onOpen and onClose
 * from the menu feed a ContainerOpenersCounter, which plays sounds on the first open and the last
 * close and sends block event 1 with the opener count. Clients receive that event, set the lid
 * target and advance the lid each client tick. Item contents are looked up elsewhere by owner and
 * type.
 */
package dev.elsazo.storage;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestLidController;
import net.minecraft.world.level.block.entity.ContainerOpenersCounter;
import net.minecraft.world.level.block.entity.LidBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VaultBlockEntity extends BlockEntity implements LidBlockEntity {
    @Nullable
    private UUID owner;
    private final ChestLidController lidController = new ChestLidController();
    private final ContainerOpenersCounter openersCounter = new ContainerOpenersCounter() {
        @Override
        protected void m_142292_(@NotNull Level level, @NotNull BlockPos pos, @NotNull BlockState state) {
            // Open sound; celestium vaults layer a second sound at a higher pitch.
            VaultBlockEntity.this.playSound(level, pos, SoundEvents.f_11749_, 0.9f);
            if (getVaultType() == ChestType.CELESTIUM) {
                VaultBlockEntity.this.playSound(level, pos, SoundEvents.f_276532_, 1.2f);
            }
        }

        @Override
        protected void m_142289_(@NotNull Level level, @NotNull BlockPos pos, @NotNull BlockState state) {
            VaultBlockEntity.this.playSound(level, pos, SoundEvents.f_11747_, 0.9f);
        }

        @Override
        protected void m_142148_(@NotNull Level level, @NotNull BlockPos pos, @NotNull BlockState state, int previous, int current) {
            // Broadcasts the count as a block event; VaultBlock forwards it back to this entity's
            // event handler below.
            level.m_7696_(pos, state.m_60734_(), 1, current);
        }

        @Override
        protected boolean m_142718_(@NotNull Player player) {
            // A player counts as an opener only while their open menu is a VaultMenu whose
            // position equals this entity's position.
            if (!(player.f_36096_ instanceof VaultMenu menu)) {
                return false;
            }
            return menu.getPos().equals(f_58858_);
        }
    };

    public VaultBlockEntity(BlockPos pos, BlockState state) {
        super(StorageRegistration.chestBlockEntity.get(), pos, state);
    }

    public ChestType getVaultType() {
        if (m_58900_().m_60734_() instanceof VaultBlock vaultBlock) {
            return vaultBlock.getVaultType();
        }
        // Falls back to STELLARITE when the block at this position is not a VaultBlock.
        return ChestType.STELLARITE;
    }

    @Nullable
    public UUID getOwner() {
        return this.owner;
    }

    void setOwner(UUID owner) {
        this.owner = owner;
        // Marks the entity changed so that the new owner gets saved.
        m_6596_();
    }

    @Override
    protected void m_183515_(@NotNull CompoundTag tag) {
        super.m_183515_(tag);
        if (this.owner != null) {
            // A missing owner writes no tag, and loading such a tag resets the owner to null.
            tag.m_128362_("owner", this.owner);
        }
    }

    @Override
    public void m_142466_(@NotNull CompoundTag tag) {
        super.m_142466_(tag);
        this.owner = tag.m_128403_("owner") ? tag.m_128342_("owner") : null;
    }

    private void playSound(Level level, BlockPos pos, SoundEvent event, float pitch) {
        // Sound plays from the block's center at volume 0.5. The pitch is scaled by a random
        // factor from 0.9 to just under 1.0, so a 1.2 pitch lands between 1.08 and 1.2.
        level.m_6263_(null, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, event,
                SoundSource.BLOCKS, 0.5f, pitch * (level.f_46441_.m_188501_() * 0.1f + 0.9f));
    }

    void tick() {
        this.lidController.m_155374_();
    }

    @Override
    public boolean m_7531_(int id, int type) {
        // Block event 1 carries the current opener count.
        if (id == 1) {
            this.lidController.m_155377_(type > 0);
            return true;
        }
        return super.m_7531_(id, type);
    }

    @Override
    public float m_6683_(float partialTicks) {
        return this.lidController.m_155375_(partialTicks);
    }

    void onOpen(Player player) {
        // Spectators, removed entities and entities without a level leave the opener count
        // unchanged.
        if (!this.f_58859_ && !player.m_5833_() && this.f_58857_ != null) {
            this.openersCounter.m_155452_(player, this.f_58857_, this.f_58858_, this.m_58900_());
        }
    }

    void onClose(Player player) {
        if (!this.f_58859_ && !player.m_5833_() && this.f_58857_ != null) {
            this.openersCounter.m_155468_(player, this.f_58857_, this.f_58858_, this.m_58900_());
        }
    }

    void recheckOpeners() {
        if (!this.f_58859_ && this.f_58857_ != null) {
            this.openersCounter.m_155476_(this.f_58857_, this.f_58858_, this.m_58900_());
        }
    }
}
