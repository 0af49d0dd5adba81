/* Stand-in of Minecraft's Entity (not the real game): here only a player is one. */
package net.minecraft.world.entity;

import net.minecraft.commands.CommandSource;
import net.minecraft.network.chat.Component;

public abstract class Entity implements CommandSource {
    private final int permissionLevel;

    protected Entity(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    public boolean m_20310_(int level) {
        return permissionLevel >= level;
    }

    @Override
    public void m_213846_(Component message) {
    }
}
