/* Stand-in of Minecraft's CommandSource (not the real game): what receives a command's messages. */
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

public interface CommandSource {
    void m_213846_(Component message);
}
