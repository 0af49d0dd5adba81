/* Stand-in of Minecraft's ColumnPosArgument (not the real game): two whole numbers, x then z; no relative ~ form. */
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ColumnPos;

public class ColumnPosArgument implements ArgumentType<ColumnPos> {
    public static ColumnPosArgument m_118989_() {
        return new ColumnPosArgument();
    }

    @Override
    public ColumnPos parse(StringReader reader) throws CommandSyntaxException {
        int x = reader.readInt();
        // The cursor stays after x here; Minecraft's argument moves it back to where the position
        // began.
        if (!reader.canRead() || reader.peek() != ' ') {
            throw new CommandSyntaxException("Incomplete (expected 2 coordinates)");
        }
        reader.skip();
        return new ColumnPos(x, reader.readInt());
    }

    public static ColumnPos m_118992_(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, ColumnPos.class);
    }
}
