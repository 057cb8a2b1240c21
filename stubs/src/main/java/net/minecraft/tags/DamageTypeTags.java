// Stand-in for Minecraft's DamageTypeTags: plain, written from this mod's calls.
package net.minecraft.tags;

public class DamageTypeTags {
}
