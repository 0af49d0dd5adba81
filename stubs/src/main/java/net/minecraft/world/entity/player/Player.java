/* Stand-in of Minecraft's Player (not the real game). */
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

public abstract class Player extends Entity {
    protected Player(int permissionLevel) {
        super(permissionLevel);
    }

    /** Shows a message in chat, or above the hotbar (the action bar). */
    public abstract void m_5661_(Component message, boolean actionBar);
}
