// Stand-in for Brigadier's LiteralArgumentBuilder: plain, written from this mod's calls.
package com.mojang.brigadier.builder;

public class LiteralArgumentBuilder<T> {
}
