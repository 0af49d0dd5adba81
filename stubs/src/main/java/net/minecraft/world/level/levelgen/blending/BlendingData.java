/* Stand-in of Minecraft's BlendingData (not the real game): what an old chunk blends with. */
package net.minecraft.world.level.levelgen.blending;

public class BlendingData {
}
