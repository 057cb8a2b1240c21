// Stand-in for Minecraft's I18n: plain, written from this mod's calls.
package net.minecraft.client.resources.language;

public class I18n {
}
