/*
 * Abstract block entity shared by owned forcefield blocks: it holds an owner UUID plus the
 * field-active and guarded flags, and registers or drops its position through the subclass hooks
 * linkToController and unlinkFromController. Linking happens when an owner is set or the entity
 * loads; unlinking happens when the owner changes, in m_7651_, or when the chunk unloads. Each of
 * these steps runs only while a level is attached and its f_46443_ flag is false. The flags reach
 * clients through m_5995_ and a block update, and m_142466_ reads owner and both flags back.
 */
package dev.elsazo.stellar.forcefield;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ForcefieldBlockEntity extends BlockEntity {
    @Nullable
    protected UUID owner;

    /** Whether the owner's field is powered; refreshed from the manager on load. */
    private boolean fieldActive;

    /**
     * Starts true, and m_142466_ also yields true when the Guarded key is absent, so an entity
     * read from a tag without that key stays guarded.
     */
    private boolean guarded = true;

    protected ForcefieldBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Nullable
    public UUID getOwner() {
        return this.owner;
    }

    public void setOwner(@Nullable UUID owner) {
        // The old owner is unlinked before the field is overwritten because the emitter's
        // unlinkFromController passes this.owner; swapping owner A for B first drops the position
        // under A, then adds it under B.
        if (this.f_58857_ != null && !this.f_58857_.f_46443_ && this.owner != null) {
            unlinkFromController();
        }

        this.owner = owner;
        // Tests the new argument, so setting null only unlinks and never links.
        if (this.f_58857_ != null && !this.f_58857_.f_46443_ && owner != null) {
            linkToController();
        }

        m_6596_();
    }

    public boolean isFieldActive() {
        return this.fieldActive;
    }

    public void setFieldActive(boolean active) {
        // Only a real change triggers the block update, so repeated calls with the same value send
        // nothing.
        if (this.fieldActive != active) {
            this.fieldActive = active;
            if (this.f_58857_ != null && !this.f_58857_.f_46443_) {
                // Push the new state to clients.
                this.f_58857_.m_7260_(this.f_58858_, m_58900_(), m_58900_(), 3);
            }
        }
    }

    public boolean isGuarded() {
        return this.guarded;
    }

    public void setGuarded(boolean guarded) {
        if (this.guarded != guarded) {
            this.guarded = guarded;
            if (this.f_58857_ != null && !this.f_58857_.f_46443_) {
                this.f_58857_.m_7260_(this.f_58858_, m_58900_(), m_58900_(), 3);
            }
        }
    }

    protected abstract void linkToController();

    protected abstract void unlinkFromController();

    @Override
    public void onLoad() {
        super.onLoad();
        if (this.f_58857_ != null && !this.f_58857_.f_46443_ && this.owner != null) {
            linkToController();
            this.fieldActive = ForcefieldManager.isPowered(this.owner);
        }
    }

    @Override
    public void m_7651_() {
        super.m_7651_();
        if (this.f_58857_ != null && !this.f_58857_.f_46443_ && this.owner != null) {
            unlinkFromController();
        }
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        if (this.f_58857_ != null && !this.f_58857_.f_46443_ && this.owner != null) {
            unlinkFromController();
        }
    }

    @Override
    protected void m_183515_(@NotNull CompoundTag tag) {
        super.m_183515_(tag);
        // Only the owner is written here; the two flags go out only through m_5995_, so a load
        // from this tag leaves Guarded at its missing-key default.
        if (this.owner != null) {
            tag.m_128362_("Owner", this.owner);
        }
    }

    @Override
    public void m_142466_(@NotNull CompoundTag tag) {
        super.m_142466_(tag);
        // An absent Owner key clears the owner to null instead of keeping a previous value.
        this.owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        this.fieldActive = tag.m_128471_("FieldActive");
        // Missing key defaults to guarded
        this.guarded = !tag.m_128441_("Guarded") || tag.m_128471_("Guarded");
    }

    @Override
    public @NotNull CompoundTag m_5995_() {
        // Built as a new tag rather than from m_183515_, so it holds the owner and both flags but
        // nothing the superclass writes.
        CompoundTag tag = new CompoundTag();
        if (this.owner != null) {
            tag.m_128362_("Owner", this.owner);
        }

        tag.m_128379_("FieldActive", this.fieldActive);
        tag.m_128379_("Guarded", this.guarded);
        return tag;
    }

    @Override
    public @Nullable Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }
}
