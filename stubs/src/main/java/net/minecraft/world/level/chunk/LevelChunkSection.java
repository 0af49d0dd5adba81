/* Stand-in of Minecraft's LevelChunkSection (not the real game): a 16-block-high slice of a chunk. */
package net.minecraft.world.level.chunk;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final PalettedContainer<BlockState> states;
    private final PalettedContainerRO<Holder<Biome>> biomes;

    public LevelChunkSection(PalettedContainer<BlockState> states, PalettedContainerRO<Holder<Biome>> biomes) {
        this.states = states;
        this.biomes = biomes;
    }

    public PalettedContainer<BlockState> m_63019_() {
        return states;
    }

    public PalettedContainerRO<Holder<Biome>> m_187996_() {
        return biomes;
    }

    /** Whether the section holds air alone. */
    public boolean isOnlyAir() {
        // A section counts as air only when its one used value is air, so a mix of air kinds gives
        // false here, while the game counts every air block as empty.
        List<BlockState> values = states.values();
        return values.size() == 1 && values.get(0).isAir();
    }

    public BlockState m_62982_(int x, int y, int z) {
        return states.m_63087_(x, y, z);
    }

    public BlockState m_62991_(int x, int y, int z, BlockState state, boolean useLocks) {
        return useLocks ? states.m_63091_(x, y, z, state) : states.m_63127_(x, y, z, state);
    }
}
