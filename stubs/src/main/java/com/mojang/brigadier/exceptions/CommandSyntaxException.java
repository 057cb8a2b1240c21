// Stand-in for Brigadier's CommandSyntaxException: plain, written from this mod's calls.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException {
}
