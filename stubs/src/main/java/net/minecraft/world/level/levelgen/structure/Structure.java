/* Stand-in of Minecraft's Structure (not the real game): this world places none. */
package net.minecraft.world.level.levelgen.structure;

public class Structure {
}
