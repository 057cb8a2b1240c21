// Stand-in for Forge's GameTestHolder: plain, written from this mod's calls.
package net.minecraftforge.gametest;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
@java.lang.annotation.Target(java.lang.annotation.ElementType.TYPE)
public @interface GameTestHolder {
    String value() default "minecraft";
}
