// Stand-in for Minecraft's ServerAdvancementManager: real behaviour, written from this mod's calls.
package net.minecraft.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;

/** The server's advancements by id (the host adds those the mod's data names). */
public class ServerAdvancementManager {
    private final Map<ResourceLocation, Advancement> advancements = new ConcurrentHashMap<>();

    /** getAdvancement: the loaded one of that id, or null */
    public Advancement m_136041_(ResourceLocation id) { return advancements.get(id); }
    /** The host adds each advancement of the mod's data. */
    public void add(Advancement advancement) { advancements.put(advancement.m_138327_(), advancement); }
    /** getAllAdvancements */
    public java.util.Collection<Advancement> m_136028_() { return advancements.values(); }
}
