// Stand-in for Minecraft's IronGolem: plain, written from this mod's calls.
package net.minecraft.world.entity.animal;

/**
 * Registers no goals and has no doHurtTarget override here, unlike Minecraft's iron golem.
 */
public class IronGolem extends net.minecraft.world.entity.PathfinderMob {
    public IronGolem(net.minecraft.world.entity.EntityType<? extends IronGolem> type, net.minecraft.world.level.Level level) { super(type, level); }

    /** createAttributes */
    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder m_28883_() {
        return net.minecraft.world.entity.Mob.m_21552_().m_22268_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_, 100.0).m_22268_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_, 0.25).m_22268_(net.minecraft.world.entity.ai.attributes.Attributes.f_22278_, 1.0).m_22268_(net.minecraft.world.entity.ai.attributes.Attributes.f_22281_, 15.0);
    }

    /** getCrackiness */
    public Crackiness m_28873_() { return Crackiness.m_28901_(m_21223_() / m_21233_()); }

    public enum Crackiness {
        NONE(1.0f), LOW(0.75f), MEDIUM(0.5f), HIGH(0.25f);
        private final float fraction;
        Crackiness(float fraction) { this.fraction = fraction; }
        /** byFraction */
        public static Crackiness m_28901_(float f) {
            for (Crackiness c : new Crackiness[] {HIGH, MEDIUM, LOW}) if (f < c.fraction) return c;
            return NONE;
        }
    }
}
