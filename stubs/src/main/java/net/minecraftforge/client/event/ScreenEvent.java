// Stand-in for Forge's ScreenEvent: plain, written from this mod's calls.
package net.minecraftforge.client.event;

public class ScreenEvent {
    public static class Init {
        public static class Post {
        }
        public static class Pre {
        }
    }
    public static class KeyPressed {
        public static class Pre {
        }
    }
    public static class MouseButtonPressed {
        public static class Pre {
        }
    }
    public static class Render {
        public static class Post {
        }
    }
}
