package dev.elsazo;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Per-player client options, stored in {@code elsazo-client.toml}.
 *
 * {@link #FIRST_PERSON_ORBS} governs whether your own Ultima orbs draw in first person; it can also
 * be switched from the Ultima G menu via {@link #setFirstPersonOrbs}.
 *
 * {@link #SHOW_HUD} / {@link #SHOW_TUTORIAL} switch the top-left HUD and the top-right first-steps
 * checklist; {@link #cycleHudMode} steps through their combinations.
 */
public final class ClientConfig {
    /**
     * SPEC and the values are assigned in the static block at the end of the class.
     */
    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.BooleanValue FIRST_PERSON_ORBS;

    public static final String CLIENT_CONFIG_FILE = "elsazo-client.toml";

    /**
     * get() throws IllegalStateException before the file is loaded. The fallback true matches the
     * define default, so the two must change together.
     */
    public static boolean isFirstPersonOrbs() {
        try {
            return FIRST_PERSON_ORBS.get();
        } catch (IllegalStateException ignored) {
            // Config value not loaded yet — default to shown.
            return true;
        }
    }

    /**
     * save() writes elsazo-client.toml at once. Before the file loads, the change is dropped
     * without notice.
     */
    public static void setFirstPersonOrbs(boolean value) {
        try {
            FIRST_PERSON_ORBS.set(value);
            FIRST_PERSON_ORBS.save();
        } catch (IllegalStateException ignored) {
            // Config not loaded — ignore.
        }
    }

    // ---- HUD / tutorial interface toggles ----

    public static final ForgeConfigSpec.BooleanValue SHOW_HUD;
    public static final ForgeConfigSpec.BooleanValue SHOW_TUTORIAL;

    /**
     * Same fallback rule as isFirstPersonOrbs: return the define default, true.
     */
    public static boolean isHudShown() {
        try {
            return SHOW_HUD.get();
        } catch (IllegalStateException ignored) {
            return true;
        }
    }

    public static boolean isTutorialShown() {
        try {
            return SHOW_TUTORIAL.get();
        } catch (IllegalStateException ignored) {
            return true;
        }
    }

    /** Steps everything → no tutorial → everything off → everything back on; returns the
     * {@code hud.elsazo.cycle_*} message key describing the state just entered. When
     * {@code tutorialDone} is set the tutorial counts as hidden, so the "no tutorial" step is
     * skipped. */
    public static String cycleHudMode(boolean tutorialDone) {
        // Stored true/true goes to no_steps, then none, then all. With tutorialDone set, true/true
        // goes straight to none. The else branch also turns SHOW_TUTORIAL back on even when
        // tutorialDone is set.
        try {
            boolean hud = SHOW_HUD.get();
            boolean tutorial = SHOW_TUTORIAL.get() && !tutorialDone;
            String key;
            if (hud && tutorial) {
                SHOW_TUTORIAL.set(false);
                key = "hud.elsazo.cycle_no_steps";
            } else if (hud) {
                SHOW_HUD.set(false);
                SHOW_TUTORIAL.set(false);
                key = "hud.elsazo.cycle_none";
            } else {
                SHOW_HUD.set(true);
                SHOW_TUTORIAL.set(true);
                key = "hud.elsazo.cycle_all";
            }
            // Both values are saved even when only one of them changed.
            SHOW_HUD.save();
            SHOW_TUTORIAL.save();
            return key;
        } catch (IllegalStateException ignored) {
            // Config not loaded — report the default state.
            return "hud.elsazo.cycle_all";
        }
    }

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        // push/pop create the [ultima] and [hud] TOML sections. Renaming a section or key makes
        // existing files fall back to the defaults.
        b.push("ultima");
        FIRST_PERSON_ORBS = b.comment(
                "Show your own Ultima orbs while you are in first person (they fade out near the middle of",
                "your view either way). The Bow's charge-up always shows. Also switchable in Ultima's G menu."
        ).define("firstPersonOrbs", true);
        b.pop();
        b.push("hud");
        SHOW_HUD = b.comment(
                "Top left: whose zone you're in, its ward, your EMC. Shift+H in game cycles: everything / no",
                "first steps / nothing."
        ).define("showHud", true);
        SHOW_TUTORIAL = b.comment(
                "Top right: the first-steps checklist until it's done."
        ).define("showTutorial", true);
        b.pop();
        // build() must come after every define, or later values are left out of the spec.
        SPEC = b.build();
    }

    private ClientConfig() {
    }
}
