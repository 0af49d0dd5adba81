/* Stand-in of Minecraft's ServerPlayer (not the real game): the online player; what it receives is printed. */
package net.minecraft.server.level;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final ServerGamePacketListenerImpl f_8906_ = new ServerGamePacketListenerImpl();
    private final MinecraftServer server;
    private final String name;

    public ServerPlayer(MinecraftServer server, String name, int permissionLevel) {
        super(permissionLevel);
        this.server = server;
        this.name = name;
    }

    @Override
    public void m_213846_(Component message) {
        server.print("[" + name + "] " + message.getString());
    }

    @Override
    public void m_5661_(Component message, boolean actionBar) {
        // Action-bar text is printed as a labelled line rather than shown above the hotbar as in
        // the game.
        server.print("[" + name + (actionBar ? " action bar] " : "] ") + message.getString());
    }
}
