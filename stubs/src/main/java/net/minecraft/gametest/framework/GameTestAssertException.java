// Stand-in for Minecraft's GameTestAssertException: a failed GameTest check.
package net.minecraft.gametest.framework;

public class GameTestAssertException extends RuntimeException {
    public GameTestAssertException(String message) {
        super(message);
    }
}
