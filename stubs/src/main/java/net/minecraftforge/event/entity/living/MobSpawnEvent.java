// Stand-in for Forge's MobSpawnEvent: plain, written from this mod's calls.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.eventbus.api.Event;


public class MobSpawnEvent extends Event {
    private final Mob mob;
    private final LevelAccessor level;

    public MobSpawnEvent(Mob mob, LevelAccessor level) {
        this.mob = mob;
        this.level = level;
    }

    public Mob getEntity() {
        return mob;
    }

    public LevelAccessor getLevel() {
        return level;
    }

    /**
     * Forge's is cancelable, adding difficulty, spawn data and coordinates; here only the spawn
     * type.
     */
    public static class FinalizeSpawn extends MobSpawnEvent {
        private final MobSpawnType spawnType;

        public FinalizeSpawn(Mob mob, LevelAccessor level, MobSpawnType spawnType) {
            super(mob, level);
            this.spawnType = spawnType;
        }

        public MobSpawnType getSpawnType() {
            return spawnType;
        }
    }
}
