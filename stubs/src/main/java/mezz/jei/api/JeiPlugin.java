// Stand-in for JEI's JeiPlugin: plain, written from this mod's calls.
package mezz.jei.api;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface JeiPlugin {
}
