// Stand-in for Forge's KeyConflictContext: plain, written from this mod's calls.
package net.minecraftforge.client.settings;

public enum KeyConflictContext {
    UNIVERSAL,
    GUI,
    IN_GAME
}
