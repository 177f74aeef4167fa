/* Stand-in of the game's StructureTemplateManager: the stand-in game has no structure templates, so it holds none. */
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructureTemplateManager {
}
