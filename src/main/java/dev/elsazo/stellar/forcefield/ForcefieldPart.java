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

/** Shared machinery of anything that belongs to a forcefield: the owner stamp and the lifecycle
 *  hooks that keep the live index honest as the part loads, unloads, or is removed. */
public abstract class ForcefieldPart extends BlockEntity {

    protected @Nullable UUID owner;
    /** True while the owner's field is up. Synced to the client. */
    private boolean fieldActive;
    /** Ward, on by default. Synced to the client like the field state. */
    private boolean guarded = true;

    protected ForcefieldPart(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public @Nullable UUID owner() {
        return owner;
    }

    public void setOwner(@Nullable UUID owner) {
        // The old owner is unregistered before the swap and the new one registered after, so the
        // part is never indexed under two owners at once.
        if (f_58857_ != null && !f_58857_.f_46443_ && this.owner != null) unregister();
        this.owner = owner;
        if (f_58857_ != null && !f_58857_.f_46443_ && owner != null) register();
        m_6596_();
    }

    public boolean fieldActive() {
        return fieldActive;
    }

    public void setFieldActive(boolean active) {
        // An unchanged value returns early, so no redundant update is sent.
        if (fieldActive == active) return;
        fieldActive = active;
        // The change is pushed only where f_46443_ is false. The client receives it through the
        // update tag below.
        if (f_58857_ != null && !f_58857_.f_46443_)
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
    }

    /** Whether the ward is on. */
    public boolean guarded() {
        return guarded;
    }

    public void setGuarded(boolean guarded) {
        if (this.guarded == guarded) return;
        this.guarded = guarded;
        if (f_58857_ != null && !f_58857_.f_46443_)
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
    }

    protected abstract void register();

    protected abstract void unregister();

    @Override
    public void onLoad() {
        super.onLoad();
        if (f_58857_ != null && !f_58857_.f_46443_ && owner != null) {
            register();
            // The field state comes from the service, not the saved tag, so a part loaded late
            // matches its owner's current field.
            fieldActive = ForcefieldService.isActive(owner); // take the service's current field state
        }
    }

    @Override
    public void m_7651_() {
        super.m_7651_();
        // Removal and chunk unload both unregister, so the index drops parts that are no longer in
        // the world.
        if (f_58857_ != null && !f_58857_.f_46443_ && owner != null) unregister();
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        if (f_58857_ != null && !f_58857_.f_46443_ && owner != null) unregister();
    }

    @Override
    protected void m_183515_(@NotNull CompoundTag tag) {
        super.m_183515_(tag);
        // Only Owner is saved. On reload FieldActive therefore reads false and the ward reads on
        // until onLoad or a sync sets them.
        if (owner != null) tag.m_128362_("Owner", owner);
    }

    @Override
    public void m_142466_(@NotNull CompoundTag tag) {
        super.m_142466_(tag);
        // A missing Owner key leaves the part unowned, and lock() then never blocks it.
        owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        fieldActive = tag.m_128471_("FieldActive");
        // Without a "Guarded" key the ward defaults to on.
        guarded = !tag.m_128441_("Guarded") || tag.m_128471_("Guarded");
    }

    // Client sync of owner, field state and ward.
    @Override
    public @NotNull CompoundTag m_5995_() {
        // All three values are sent on every sync, including a null owner as an absent key.
        CompoundTag t = new CompoundTag();
        if (owner != null) t.m_128362_("Owner", owner);
        t.m_128379_("FieldActive", fieldActive);
        t.m_128379_("Guarded", guarded);
        return t;
    }

    @Override
    public @Nullable Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }
}
