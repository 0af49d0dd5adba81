/*
 * Stand-in of Minecraft's IdMapper (not the real game): the block states' id map, Block.f_49791_.
 * The stand-in's palettes keep their own values, so nothing asks it for an id.
 */
package net.minecraft.core;

public class IdMapper<T> implements IdMap<T> {
}
