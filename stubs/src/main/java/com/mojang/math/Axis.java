// Stand-in for Minecraft's Axis: plain, written from this mod's calls.
package com.mojang.math;

public class Axis {
}
