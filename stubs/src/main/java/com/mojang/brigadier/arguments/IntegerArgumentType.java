// Stand-in for Brigadier's IntegerArgumentType: plain, written from this mod's calls.
package com.mojang.brigadier.arguments;

public class IntegerArgumentType {
}
