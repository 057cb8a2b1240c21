// Stand-in for Brigadier's StringArgumentType: plain, written from this mod's calls.
package com.mojang.brigadier.arguments;

public class StringArgumentType {
}
