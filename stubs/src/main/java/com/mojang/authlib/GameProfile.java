// Stand-in for authlib's GameProfile: plain, written from this mod's calls.
package com.mojang.authlib;

public class GameProfile {
}
