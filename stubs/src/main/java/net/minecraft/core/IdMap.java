/* Stand-in of Minecraft's IdMap (not the real game): the values a palette numbers, as a type alone. */
package net.minecraft.core;

public interface IdMap<T> {
}
