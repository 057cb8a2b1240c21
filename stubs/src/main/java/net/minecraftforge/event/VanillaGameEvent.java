// Stand-in for Forge's VanillaGameEvent: plain, written from this mod's calls.
package net.minecraftforge.event;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;

@net.minecraftforge.eventbus.api.Cancelable
public class VanillaGameEvent extends net.minecraftforge.eventbus.api.Event {
    private final Level level;
    private final GameEvent vanillaEvent;
    private final Vec3 position;
    private final Entity cause;

    /**
     * Takes the cause entity directly; Forge's takes a GameEvent.Context and offers getContext
     * too.
     */
    public VanillaGameEvent(Level level, GameEvent vanillaEvent, Vec3 position, Entity cause) {
        this.level = level;
        this.vanillaEvent = vanillaEvent;
        this.position = position;
        this.cause = cause;
    }

    public Level getLevel() { return level; }
    public GameEvent getVanillaEvent() { return vanillaEvent; }
    public Vec3 getEventPosition() { return position; }
    public Entity getCause() { return cause; }
}
