// Stand-in for Minecraft's LogUtils: plain, written from this mod's calls.
package com.mojang.logging;

public class LogUtils {
}
