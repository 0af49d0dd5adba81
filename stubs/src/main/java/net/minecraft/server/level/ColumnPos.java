/* Stand-in of Minecraft's ColumnPos (not the real game): a block column's x and z. */
package net.minecraft.server.level;

public record ColumnPos(int f_140723_, int f_140724_) {
}
