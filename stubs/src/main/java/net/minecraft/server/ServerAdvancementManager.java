// Stand-in for Minecraft's ServerAdvancementManager: plain, written from this mod's calls.
package net.minecraft.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;

/** The server's advancements by id (the host adds those the mod's data names). */
public class ServerAdvancementManager {
    private final Map<ResourceLocation, Advancement> advancements = new ConcurrentHashMap<>();

    /** getAdvancement: the one of that id, made on first ask */
    public Advancement m_136041_(ResourceLocation id) { return advancements.computeIfAbsent(id, Advancement::new); }
    /** getAllAdvancements */
    public java.util.Collection<Advancement> m_136028_() { return advancements.values(); }
}
