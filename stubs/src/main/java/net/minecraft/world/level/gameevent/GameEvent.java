// Stand-in for Minecraft's GameEvent: plain, written from this mod's calls.
package net.minecraft.world.level.gameevent;

public class GameEvent {
    /** HIT_GROUND */
    public static final GameEvent f_157770_ = new GameEvent("hit_ground");
    /** STEP */
    public static final GameEvent f_157785_ = new GameEvent("step");
    /** SPLASH */
    public static final GameEvent f_157784_ = new GameEvent("splash");
    /** SWIM */
    public static final GameEvent f_157786_ = new GameEvent("swim");
    /** FLAP */
    public static final GameEvent f_157815_ = new GameEvent("flap");
    /** ELYTRA_GLIDE */
    public static final GameEvent f_223705_ = new GameEvent("elytra_glide");

    private final String name;

    public GameEvent(String name) {
        this.name = name;
    }

    /** getName */
    public String m_157821_() {
        return name;
    }
}
