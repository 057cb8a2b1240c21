// Stand-in for Brigadier's CommandContext: plain, written from this mod's calls.
package com.mojang.brigadier.context;

public class CommandContext<T> {
}
