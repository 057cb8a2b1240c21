// Stand-in for Forge's PrefixGameTestTemplate: plain, written from this mod's calls.
package net.minecraftforge.gametest;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
@java.lang.annotation.Target({java.lang.annotation.ElementType.TYPE, java.lang.annotation.ElementType.METHOD})
public @interface PrefixGameTestTemplate {
    boolean value() default true;
}
