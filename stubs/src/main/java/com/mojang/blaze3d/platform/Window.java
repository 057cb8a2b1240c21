// Stand-in for blaze3d's Window: plain, written from this mod's calls.
package com.mojang.blaze3d.platform;

public class Window {
}
