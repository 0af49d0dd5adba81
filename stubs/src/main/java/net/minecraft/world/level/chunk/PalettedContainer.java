/*
 * Stand-in of Minecraft's PalettedContainer (not the real game): the 16x16x16 values of a section,
 * one value until another is written, then a palette of up to 256 values and a byte per position.
 */
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.IdMap;

public class PalettedContainer<T> implements PalettedContainerRO<T> {
    private final List<T> palette;
    private byte[] data;

    public PalettedContainer(T value) {
        this(new ArrayList<>(List.of(value)), null);
    }

    /** A container holding one value everywhere; the id map and strategy are taken as given. */
    public PalettedContainer(IdMap<T> ids, T value, Strategy strategy) {
        this(value);
    }

    private PalettedContainer(List<T> palette, byte[] data) {
        this.palette = palette;
        this.data = data;
    }

    private static int index(int x, int y, int z) {
        return (y << 8) | (z << 4) | x;
    }

    /** The value at a position given by its index, y then z then x. */
    public T get(int index) {
        return data == null ? palette.get(0) : palette.get(data[index] & 0xFF);
    }

    @Override
    public T m_63087_(int x, int y, int z) {
        return get(index(x, y, z));
    }

    public T m_63127_(int x, int y, int z, T value) {
        int index = index(x, y, z);
        T previous = get(index);
        if (previous == value) {
            return previous;
        }
        int id = palette.indexOf(value);
        if (id < 0) {
            if (palette.size() == 256) {
                throw new IllegalStateException("More than 256 values in one section");
            }
            id = palette.size();
            palette.add(value);
        }
        if (data == null) {
            data = new byte[4096];
        }
        data[index] = (byte) id;
        return previous;
    }

    public synchronized T m_63091_(int x, int y, int z, T value) {
        return m_63127_(x, y, z, value);
    }

    public void m_156470_(int x, int y, int z, T value) {
        m_63091_(x, y, z, value);
    }

    /** The values in use, each once, in order of first appearance. */
    public List<T> values() {
        if (data == null) {
            return List.of(palette.get(0));
        }
        List<T> used = new ArrayList<>();
        for (int i = 0; i < 4096; i++) {
            T value = get(i);
            if (!used.contains(value)) {
                used.add(value);
            }
        }
        return used;
    }

    public PalettedContainer<T> m_199931_() {
        return new PalettedContainer<>(new ArrayList<>(palette), data == null ? null : data.clone());
    }

    /** How a container's palette grows; the stand-in's palette is the same for every strategy. */
    public static class Strategy {
        /** The strategy of a section's block states. */
        public static final Strategy f_188137_ = new Strategy();
    }
}
