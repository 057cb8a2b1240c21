/*
 * Marker entity that stands where a logged-out player's backpack was stored and opens its screen
 * through BackpackManager when a player interacts with it. It keeps only the owner UUID, saved
 * under "Owner", and looks up the live BackpackStore entry each time it needs one. On the server,
 * every 20th tick count it removes itself once getOwnerEntry finds no matching entry. The marker
 * accepts no damage, and the two methods that return false keep it out of pushing and collision.
 */
package dev.elsazo.backpack;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The visible backpack marker left where a player logged out.
 * The inventory lives in {@link BackpackStore}; this entity is purely
 * cosmetic + interaction, and it despawns itself when the stored entry
 * disappears.
 */
public class BackpackEntity extends Entity {

    /**
     * Null until setOwner runs, or after loading a tag with no "Owner" key; with null,
     * getOwnerEntry returns null and the marker removes itself at its next check.
     */
    @Nullable
    private UUID owner;

    public BackpackEntity(EntityType<? extends BackpackEntity> type, Level level) {
        super(type, level);
    }

    void setOwner(UUID owner) {
        this.owner = owner;
    }

    /**
     * The entry must also name this entity's UUID in entityId, so an old marker left over after
     * its owner gets a newer backpack matches nothing and removes itself.
     */
    @Nullable
    BackpackStore.BackpackEntry getOwnerEntry(MinecraftServer server) {
        BackpackStore.BackpackEntry entry = owner == null ? null
                : BackpackManager.getEntry(server, owner);
        return entry != null && getUUID().equals(entry.entityId) ? entry : null;
    }

    @Override
    protected void m_8097_() {}

    @Override
    public void m_8119_() {
        super.m_8119_();
        // The f_19797_ % 20 test runs the store lookup once per 20 ticks; the f_46443_ test and
        // the server null check keep it server-side.
        if (!m_9236_().f_46443_ && f_19797_ % 20 == 0 && m_9236_().m_7654_() != null
                && getOwnerEntry(m_9236_().m_7654_()) == null) {
            m_146870_();
        }
    }

    @Override
    @NotNull
    public InteractionResult m_6096_(@NotNull Player player, @NotNull InteractionHand hand) {
        // Only a ServerPlayer opens the screen; the returned result depends only on the level's
        // f_46443_ flag.
        if (player instanceof ServerPlayer serverPlayer) {
            BackpackManager.openScreen(serverPlayer, this);
        }
        return InteractionResult.m_19078_(m_9236_().f_46443_);
    }

    @Override
    public boolean m_6087_() {
        return true;
    }

    @Override
    public boolean m_6469_(@NotNull DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean m_20147_() {
        return true;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public boolean m_5829_() {
        return false;
    }

    @Override
    protected void m_7378_(@NotNull CompoundTag tag) {
        // A missing key loads as null rather than failing.
        owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
    }

    @Override
    protected void m_7380_(@NotNull CompoundTag tag) {
        if (owner != null) {
            tag.m_128362_("Owner", owner);
        }
    }

    @Override
    @NotNull
    public Packet<ClientGamePacketListener> m_5654_() {
        // Forge's spawning packet is used so the custom entity is created on clients.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
