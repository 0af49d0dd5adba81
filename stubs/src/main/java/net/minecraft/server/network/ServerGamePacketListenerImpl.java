/* Stand-in of Minecraft's ServerGamePacketListenerImpl (not the real game): a player's connection; it counts packets. */
package net.minecraft.server.network;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.network.protocol.Packet;

public class ServerGamePacketListenerImpl {
    public final AtomicInteger sentPackets = new AtomicInteger();

    public void m_9829_(Packet<?> packet) {
        sentPackets.incrementAndGet();
    }
}
