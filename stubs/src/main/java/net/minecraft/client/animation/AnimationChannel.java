// Stand-in for Minecraft's AnimationChannel: plain, written from this mod's calls.
package net.minecraft.client.animation;

public record AnimationChannel(AnimationChannel.Target target, Keyframe... keyframes) {

    public interface Target {
    }

    public interface Interpolation {
    }

    public static class Targets {
        /** POSITION */
        public static final Target f_232250_ = new Target() {
        };
        /** ROTATION */
        public static final Target f_232251_ = new Target() {
        };
    }

    public static class Interpolations {
        /** CATMULLROM */
        public static final Interpolation f_232230_ = new Interpolation() {
        };
    }
}
