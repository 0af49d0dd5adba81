/* Stand-in of Minecraft's network Packet (not the real game). */
package net.minecraft.network.protocol;

public interface Packet<T> {
}
