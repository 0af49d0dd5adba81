/* Stand-in of Minecraft's Fluid (not the real game): the type of fluid ticks. */
package net.minecraft.world.level.material;

public class Fluid {
}
