// Stand-in for Brigadier's DoubleArgumentType: plain, written from this mod's calls.
package com.mojang.brigadier.arguments;

public class DoubleArgumentType {
}
