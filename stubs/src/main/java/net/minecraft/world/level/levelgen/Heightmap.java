/*
 * Stand-in of Minecraft's Heightmap (not the real game): per column, one above the highest block
 * that the type counts, packed 9 bits a column, 7 columns a long, as the game stores it.
 */
package net.minecraft.world.level.levelgen;

import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public class Heightmap {
    /**
     * The width is fixed at 9 bits here; the game derives it from the world's height, so columns
     * more than 511 above the bottom do not fit here.
     */
    private static final int BITS = 9;
    private static final int PER_LONG = 64 / BITS;

    public enum Types {
        WORLD_SURFACE_WG(true, state -> !state.isAir()),
        WORLD_SURFACE(false, state -> !state.isAir()),
        OCEAN_FLOOR_WG(true, BlockState::blocksMotion),
        OCEAN_FLOOR(false, BlockState::blocksMotion),
        /**
         * Here this type and the next count only motion-blocking blocks; the game's versions also
         * count blocks that hold a fluid.
         */
        MOTION_BLOCKING(false, BlockState::blocksMotion),
        MOTION_BLOCKING_NO_LEAVES(false, state -> state.blocksMotion() && !state.isLeaves());

        private final boolean worldgen;
        private final Predicate<BlockState> opaque;

        Types(boolean worldgen, Predicate<BlockState> opaque) {
            this.worldgen = worldgen;
            this.opaque = opaque;
        }

        public String m_64294_() {
            return name();
        }

        public boolean m_64298_() {
            return !worldgen;
        }
    }

    private final ChunkAccess chunk;
    private final Types type;
    private final long[] data = new long[(256 + PER_LONG - 1) / PER_LONG];

    public Heightmap(ChunkAccess chunk, Types type) {
        this.chunk = chunk;
        this.type = type;
    }

    private int get(int column) {
        return (int) (data[column / PER_LONG] >>> (column % PER_LONG * BITS) & 511);
    }

    private void set(int x, int z, int height) {
        int column = x + z * 16;
        int shift = column % PER_LONG * BITS;
        data[column / PER_LONG] = data[column / PER_LONG] & ~(511L << shift) | (long) (height - chunk.m_141937_()) << shift;
    }

    /** One above the highest counted block of the column, or the world's bottom. */
    public int getFirstAvailable(int x, int z) {
        return get(x + z * 16) + chunk.m_141937_();
    }

    public boolean m_64249_(int x, int y, int z, BlockState state) {
        int first = getFirstAvailable(x, z);
        if (y <= first - 2) {
            return false;
        }
        if (type.opaque.test(state)) {
            if (y >= first) {
                set(x, z, y + 1);
                return true;
            }
        } else if (first - 1 == y) {
            for (int below = y - 1; below >= chunk.m_141937_(); below--) {
                if (type.opaque.test(chunk.getBlockState(x, below, z))) {
                    set(x, z, below + 1);
                    return true;
                }
            }
            set(x, z, chunk.m_141937_());
            return true;
        }
        return false;
    }

    public long[] m_64239_() {
        return data;
    }

    public void setRawData(long[] raw) {
        // Data of the wrong length is partly copied here, while the game ignores it and rebuilds
        // the heightmap from the blocks.
        System.arraycopy(raw, 0, data, 0, Math.min(raw.length, data.length));
    }

    public static void m_64256_(ChunkAccess chunk, Set<Types> types) {
        Heightmap[] heightmaps = types.stream().map(chunk::m_6005_).toArray(Heightmap[]::new);
        int top = chunk.m_141937_();
        for (int i = chunk.m_7103_().length - 1; i >= 0; i--) {
            if (!chunk.m_7103_()[i].isOnlyAir()) {
                top = (chunk.m_151568_(i) << 4) + 16;
                break;
            }
        }
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int missing = heightmaps.length;
                boolean[] found = new boolean[heightmaps.length];
                for (Heightmap heightmap : heightmaps) {
                    heightmap.set(x, z, chunk.m_141937_());
                }
                for (int y = top - 1; y >= chunk.m_141937_() && missing > 0; y--) {
                    BlockState state = chunk.getBlockState(x, y, z);
                    for (int i = 0; i < heightmaps.length; i++) {
                        if (!found[i] && heightmaps[i].type.opaque.test(state)) {
                            heightmaps[i].set(x, z, y + 1);
                            found[i] = true;
                            missing--;
                        }
                    }
                }
            }
        }
    }
}
