// Stand-in for Minecraft's StructureTemplateManager: plain, written from this mod's calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructureTemplateManager {
}
