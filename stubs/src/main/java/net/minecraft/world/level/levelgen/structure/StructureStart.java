/* Stand-in of Minecraft's StructureStart (not the real game): this world places none. */
package net.minecraft.world.level.levelgen.structure;

public class StructureStart {
}
