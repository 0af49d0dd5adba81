/* Stand-in of Minecraft's BuiltInRegistries (not the real game): the block registry. */
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    public static final Registry<Block> f_256975_ = new Registry<>();

    static {
        // Registers the blocks when this class is the first to be used.
        Blocks.byId(null);
    }

    private BuiltInRegistries() {
    }
}
