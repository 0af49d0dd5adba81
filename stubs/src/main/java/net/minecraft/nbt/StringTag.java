/* Stand-in of Minecraft's StringTag (not the real game). */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Built directly, unlike the game's valueOf.
 */
public record StringTag(String value) implements Tag {
    @Override
    public byte getId() {
        return TAG_STRING;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeUTF(value);
    }

    @Override
    public Tag copy() {
        return this;
    }
}
