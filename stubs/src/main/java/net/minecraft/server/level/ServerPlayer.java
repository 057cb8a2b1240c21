// Stand-in for Minecraft's ServerPlayer: real behaviour, written from this mod's calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    /**
     * Where what the game says to a player goes: the stand-in prints it (the host may set another sink).
     * Arguments: the player, the text, and whether it is an action-bar line.
     */
    public static volatile TriConsumer messageSink = (p, c, overlay) -> System.out.println("[" + p.m_36316_().getName() + (overlay ? " (action bar)" : "") + "] " + c.getString());

    @FunctionalInterface
    public interface TriConsumer { void accept(ServerPlayer player, Component message, boolean overlay); }

    /** server */
    public final MinecraftServer f_8924_;
    public final MinecraftServer server;
    /** connection */
    public net.minecraft.server.network.ServerGamePacketListenerImpl f_8906_;
    /** gameMode */
    public final ServerPlayerGameMode f_8941_;
    private final net.minecraft.server.PlayerAdvancements advancements = new net.minecraft.server.PlayerAdvancements();
    private BlockPos respawnPosition;
    private ResourceKey<Level> respawnDimension = Level.f_46428_;
    private final java.util.Set<net.minecraft.resources.ResourceLocation> knownRecipes = new java.util.HashSet<>();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.m_220360_(), 0f, profile);
        this.f_8924_ = this.server = server;
        this.f_8941_ = new ServerPlayerGameMode(this);
        this.f_8906_ = new net.minecraft.server.network.ServerGamePacketListenerImpl(this);
    }

    /** serverLevel */
    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }
    public ServerLevel serverLevel() { return m_284548_(); }
    @Override public MinecraftServer m_20194_() { return f_8924_; }

    @Override public boolean m_7500_() { return f_8941_.m_9290_() == GameType.CREATIVE; }
    @Override public boolean m_5833_() { return f_8941_.m_9290_() == GameType.SPECTATOR; }
    /** setGameMode */
    public boolean m_143403_(GameType type) { return f_8941_.m_143473_(type); }

    @Override public boolean m_20310_(int level) { return f_8924_.m_6846_().m_11303_(m_36316_()) && level <= 4; }

    /** sendSystemMessage */
    @Override public void m_213846_(Component message) { m_240418_(message, false); }
    /** sendSystemMessage(message, overlay) */
    public void m_240418_(Component message, boolean overlay) { messageSink.accept(this, message, overlay); }
    @Override public void m_5661_(Component message, boolean actionBar) { m_240418_(message, actionBar); }

    /** getAdvancements */
    public net.minecraft.server.PlayerAdvancements m_8960_() { return advancements; }
    /** getRespawnPosition */
    public BlockPos m_8961_() { return respawnPosition; }
    /** getRespawnDimension */
    public ResourceKey<Level> m_8963_() { return respawnDimension; }
    /** setRespawnPosition */
    public void m_9158_(ResourceKey<Level> dim, BlockPos pos, float angle, boolean forced, boolean message) { respawnDimension = dim; respawnPosition = pos; }
    /** awardRecipes */
    public int m_7281_(java.util.Collection<? extends net.minecraft.world.item.crafting.Recipe<?>> recipes) {
        int n = 0;
        for (net.minecraft.world.item.crafting.Recipe<?> r : recipes) if (knownRecipes.add(r.m_6423_())) n++;
        return n;
    }
    /** awardRecipesByKey */
    public void m_7902_(net.minecraft.resources.ResourceLocation[] ids) { java.util.Collections.addAll(knownRecipes, ids); }

    /** teleportTo(level, x, y, z, yRot, xRot) */
    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        ResourceKey<Level> from = m_9236_().m_46472_();
        boolean changed = level != m_9236_();
        if (changed) {
            ((Level) m_9236_()).removeEntityFromIndex(this);
            level.m_7967_(this);
        }
        m_7678_(x, y, z, yRot, xRot);
        if (changed) net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent(this, from, level.m_46472_()));
    }
    @Override public void m_6021_(double x, double y, double z) { m_7678_(x, y, z, m_146908_(), m_146909_()); }

    /** Forge: refresh the name shown in the tab list */
    public void refreshTabListName() {}
    /** Forge: refresh the display name */
    public void refreshDisplayName() {}

    /** trackChunk: a chunk coming into view is sent to the player */
    public void trackChunk(net.minecraft.world.level.ChunkPos pos, net.minecraft.network.protocol.Packet<?> packet) { f_8906_.m_9829_(packet); }
    /** resetSentInfo */
    public void m_9233_() {}
    /** doCloseContainer */
    public void m_9230_() { m_6915_(); }
    /** nextContainerCounter */
    public int m_9217_() { return containerCounter = containerCounter % 100 + 1; }
    private int containerCounter;
    /** isChangingDimension */
    public boolean m_8958_() { return false; }
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) { m_8999_(level, x, y, z, yRot, xRot); }
    /** playNotifySound */
    public void m_6330_(net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {}
    public void m_9015_(ServerPlayer old, boolean keepEverything) {
        // restoreFrom: the respawned player takes over the old one's game mode, respawn point, persisted data
        // and (when nothing is lost, as through the end portal) its inventory and experience; then PlayerEvent.Clone
        f_8941_.m_143473_(old.f_8941_.m_9290_());
        m_9158_(old.m_8963_(), old.m_8961_(), 0f, false, false);
        if (keepEverything) {
            m_150109_().m_36006_(old.m_150109_());
            f_36078_ = old.f_36078_;
            f_36079_ = old.f_36079_;
            f_36080_ = old.f_36080_;
            m_21153_(old.m_21223_());
        }
        net.minecraft.nbt.CompoundTag persisted = old.getPersistentData().m_128469_(PERSISTED_NBT_TAG);
        if (!persisted.m_128456_()) getPersistentData().m_128365_(PERSISTED_NBT_TAG, persisted.m_6426_());
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerEvent.Clone(this, old, !keepEverything));
    }
}
