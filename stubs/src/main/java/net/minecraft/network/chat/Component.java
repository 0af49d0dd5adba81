/* Stand-in of Minecraft's chat Component (not the real game): plain text with § colour codes. */
package net.minecraft.network.chat;

public interface Component {
    String getString();

    static Component m_237113_(String text) {
        return () -> text;
    }
}
