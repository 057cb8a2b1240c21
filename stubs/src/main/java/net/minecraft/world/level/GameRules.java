// Stand-in for Minecraft's GameRules: plain, written from this mod's calls.
package net.minecraft.world.level;

public class GameRules {
    /** RULE_DAYLIGHT */
    public static final Key<BooleanValue> f_46140_ = new Key<>("doDaylightCycle", true);

    /** getBoolean: the rule's value; rules here keep their defaults. */
    public boolean m_46207_(Key<BooleanValue> key) {
        return key.defaultValue;
    }

    public static final class Key<T> {
        private final String id;
        private final boolean defaultValue;

        Key(String id, boolean defaultValue) {
            this.id = id;
            this.defaultValue = defaultValue;
        }

        @Override
        public String toString() {
            return id;
        }
    }

    public static class BooleanValue {
    }
}
