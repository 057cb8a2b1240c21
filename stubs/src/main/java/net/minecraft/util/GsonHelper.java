// Stand-in for Minecraft's GsonHelper: real behaviour, written from this mod's calls.
package net.minecraft.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

public class GsonHelper {
    /** getAsJsonObject */
    public static JsonObject m_13930_(JsonObject json, String member) {
        if (json.has(member) && json.get(member).isJsonObject()) return json.getAsJsonObject(member);
        // A member that is present but is not an object also gets this "Missing" message, where
        // Minecraft reports its wrong type.
        throw new JsonSyntaxException("Missing " + member + ", expected to find a JsonObject");
    }

    /** getAsJsonArray */
    public static JsonArray m_13933_(JsonObject json, String member) {
        if (json.has(member) && json.get(member).isJsonArray()) return json.getAsJsonArray(member);
        throw new JsonSyntaxException("Missing " + member + ", expected to find a JsonArray");
    }

    /** convertToString */
    public static String m_13805_(JsonElement json, String member) {
        if (json.isJsonPrimitive()) return json.getAsString();
        throw new JsonSyntaxException("Expected " + member + " to be a string");
    }
}
