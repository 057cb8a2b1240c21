// Stand-in for Minecraft's TranslatableContents: plain, written from this mod's calls.
package net.minecraft.network.chat.contents;

public class TranslatableContents {
    private final String key;

    public TranslatableContents(String key) {
        this.key = key;
    }

    /** getKey */
    public String m_237508_() {
        return key;
    }
}
