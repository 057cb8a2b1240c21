/*
 * Declares three client-side on/off choices (first-person orbs, HUD, first-steps box) in one Forge
 * config spec built in the static block. Each getter wraps its value and returns true when reading
 * it throws IllegalStateException, which Forge config values throw if read before the file has
 * loaded, so callers can query them at any time. cycleHud and setFirstPersonOrbs write new values
 * and save them to disk at once.
 */
package dev.elsazo;

import net.minecraftforge.common.ForgeConfigSpec;

/** Per-player client-side choices. */
public final class EMCClientConfig {
    public static final String FILE_NAME = "elsazo-client.toml";
    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.BooleanValue FIRST_PERSON_ORBS;
    public static final ForgeConfigSpec.BooleanValue SHOW_HUD;
    public static final ForgeConfigSpec.BooleanValue SHOW_TUTORIAL;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        // Each push opens a TOML section ([ultima], then [hud]) and must be matched by a pop
        // before build, or later keys nest under it.
        b.push("ultima");
        FIRST_PERSON_ORBS = b
                .comment("Show your own Ultima orbs while you are in first person (they fade out near the middle of",
                        "your view either way). The Bow's charge-up always shows. Also switchable in Ultima's G menu.")
                .define("firstPersonOrbs", true);
        b.pop();

        b.push("hud");
        SHOW_HUD = b
                .comment("Top left: whose zone you're in, its ward, your EMC. Shift+H in game cycles: everything / no",
                        "first steps / nothing.")
                .define("showHud", true);
        SHOW_TUTORIAL = b.comment("Top right: the first-steps checklist until it's done.").define("showTutorial", true);
        b.pop();

        SPEC = b.build();
    }

    private EMCClientConfig() {}

    public static boolean showHud() {
        try {
            return SHOW_HUD.get();
        } catch (IllegalStateException notLoadedYet) {
            return true;
        }
    }

    public static boolean showTutorial() {
        try {
            return SHOW_TUTORIAL.get();
        } catch (IllegalStateException notLoadedYet) {
            return true;
        }
    }

    /** The H cycle: everything, then everything but the first-steps box (skipped once the steps are done),
     *  then nothing. Returns the translation key describing the new state. */
    public static String cycleHud(boolean stepsDone) {
        try {
            boolean hud = SHOW_HUD.get();
            // The checklist counts as showing only while enabled and not yet finished, so a
            // finished list skips the middle state: hud=true, tutorial=true, stepsDone=true gives
            // steps=false and goes straight to "nothing".
            boolean steps = SHOW_TUTORIAL.get() && !stepsDone;
            String now;
            if (hud && steps) {
                SHOW_TUTORIAL.set(false);
                now = "hud.elsazo.cycle_no_steps";
            } else if (hud) {
                SHOW_HUD.set(false);
                SHOW_TUTORIAL.set(false);
                now = "hud.elsazo.cycle_none";
            } else {
                SHOW_HUD.set(true);
                SHOW_TUTORIAL.set(true);
                now = "hud.elsazo.cycle_all";
            }
            // Both flags are saved even if only one changed, so the file always matches the state
            // just announced.
            SHOW_HUD.save();
            SHOW_TUTORIAL.save();
            return now;
        } catch (IllegalStateException notLoadedYet) {
            // Before load nothing is changed, yet the "everything" key is still returned.
            return "hud.elsazo.cycle_all";
        }
    }

    public static boolean firstPersonOrbs() {
        try {
            return FIRST_PERSON_ORBS.get();
        } catch (IllegalStateException notLoadedYet) {
            return true;
        }
    }

    public static void setFirstPersonOrbs(boolean on) {
        try {
            FIRST_PERSON_ORBS.set(on);
            FIRST_PERSON_ORBS.save();
        } catch (IllegalStateException ignored) {}
    }
}
