package dev.elsazo.client;

/**
 * A mod screen that declares its minimum size in GUI units. The GUI scale
 * is lowered automatically if the screen doesn't fit.
 */
public interface SizedScreen {
    /**
     * Sizes are in GUI units, without the 4 px padding ScreenSizeHandler adds.
     */
    int getWidth();
    int getHeight();
}
