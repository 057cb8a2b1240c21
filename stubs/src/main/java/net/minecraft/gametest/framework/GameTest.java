// Stand-in for Minecraft's GameTest: plain, written from this mod's calls.
package net.minecraft.gametest.framework;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface GameTest {
}
