// Stand-in for Forge's FakePlayer: plain, written from this mod's calls.
package net.minecraftforge.common.util;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.level.ServerLevel;

/** A server player that no one controls: it is not in the player list and says nothing. */
public class FakePlayer extends net.minecraft.server.level.ServerPlayer {
    public FakePlayer(ServerLevel level, GameProfile profile) { super(level.m_7654_(), level, profile); }

    @Override public void m_240418_(net.minecraft.network.chat.Component message, boolean overlay) {}
    @Override public boolean m_6469_(net.minecraft.world.damagesource.DamageSource source, float amount) { return false; }
    @Override public boolean m_6673_(net.minecraft.world.damagesource.DamageSource source) { return true; }
    @Override public void m_8119_() {}
}
