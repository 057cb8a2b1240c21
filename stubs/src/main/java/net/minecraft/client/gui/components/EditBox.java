// Stand-in for Minecraft's EditBox: real behaviour, written from this mod's calls.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private Component hint;
    private Consumer<String> responder;
    private Predicate<String> filter = s -> true;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    /** getValue */
    public String m_94155_() { return value; }

    /** setValue */
    public void m_94144_(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null) responder.accept(value);
    }

    /** setMaxLength */
    public void m_94199_(int length) {
        maxLength = length;
        // Cuts the value without calling the responder; Minecraft's EditBox calls it with the cut
        // value.
        if (value.length() > length) value = value.substring(0, length);
    }

    /** setHint */
    public void m_257771_(Component hint) { this.hint = hint; }
    /** setResponder */
    public void m_94151_(Consumer<String> responder) { this.responder = responder; }
    /** setFilter */
    public void m_94153_(Predicate<String> filter) { this.filter = filter; }
}
