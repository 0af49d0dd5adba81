/* Stand-in of Minecraft's StructureTemplateManager (not the real game): this world has no templates. */
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructureTemplateManager {
}
