// Stand-in for Forge's NetworkDirection: plain, written from this mod's calls.
package net.minecraftforge.network;

public enum NetworkDirection {
    PLAY_TO_SERVER, PLAY_TO_CLIENT, LOGIN_TO_SERVER, LOGIN_TO_CLIENT;

    /** The side that receives a message sent this way. */
    public net.minecraftforge.fml.LogicalSide getReceptionSide() { return this == PLAY_TO_SERVER || this == LOGIN_TO_SERVER ? net.minecraftforge.fml.LogicalSide.SERVER : net.minecraftforge.fml.LogicalSide.CLIENT; }

    public NetworkDirection reply() {
        return switch (this) { case PLAY_TO_SERVER -> PLAY_TO_CLIENT; case PLAY_TO_CLIENT -> PLAY_TO_SERVER; case LOGIN_TO_SERVER -> LOGIN_TO_CLIENT; case LOGIN_TO_CLIENT -> LOGIN_TO_SERVER; };
    }
}
