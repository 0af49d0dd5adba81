/*
 * Stand-in of Minecraft's RegionFile (not the real game): the server's own reads and writes of one
 * r.<x>.<z>.mca file of 32x32 chunks: an 8 KiB header of sector offsets and timestamps, then 4 KiB
 * sectors, each chunk as 4 bytes of length, 1 byte of compression and its compressed NBT.
 */
package net.minecraft.world.level.chunk.storage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.ChunkPos;

public class RegionFile implements AutoCloseable {
    private static final int SECTOR = 4096;
    private final Path path;
    private RandomAccessFile file;

    public RegionFile(Path folder, ChunkPos pos) {
        this.path = folder.resolve("r." + (pos.f_45578_ >> 5) + "." + (pos.f_45579_ >> 5) + ".mca");
    }

    private static int index(ChunkPos pos) {
        return (pos.f_45578_ & 31) + (pos.f_45579_ & 31) * 32;
    }

    /** The stored chunk's NBT stream, or null when the chunk is not stored. */
    public DataInputStream read(ChunkPos pos) throws IOException {
        if (!Files.exists(path)) {
            return null;
        }
        file = new RandomAccessFile(path.toFile(), "r");
        file.seek(4L * index(pos));
        int location = file.readInt();
        if (location == 0) {
            return null;
        }
        file.seek((long) (location >>> 8) * SECTOR);
        byte[] data = new byte[file.readInt() - 1];
        RegionFileVersion version = RegionFileVersion.m_63756_(file.readByte());
        file.readFully(data);
        if (version == null) {
            throw new IOException("Chunk " + pos + " has an unknown compression");
        }
        return new DataInputStream(version.m_63760_(new ByteArrayInputStream(data)));
    }

    /** Stores the chunk at the end of the file and points the header at it. */
    public void write(ChunkPos pos, CompoundTag tag) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(RegionFileVersion.f_63744_.m_63762_(buffer))) {
            NbtIo.m_128941_(tag, out);
        }
        Files.createDirectories(path.getParent());
        file = new RandomAccessFile(path.toFile(), "rw");
        if (file.length() < 2 * SECTOR) {
            file.setLength(2 * SECTOR);
        }
        int offset = (int) ((file.length() + SECTOR - 1) / SECTOR);
        int sectors = (buffer.size() + 5 + SECTOR - 1) / SECTOR;
        file.seek((long) offset * SECTOR);
        file.writeInt(buffer.size() + 1);
        file.writeByte(RegionFileVersion.f_63744_.m_63755_());
        file.write(buffer.toByteArray());
        file.setLength((long) (offset + sectors) * SECTOR);
        file.seek(4L * index(pos));
        file.writeInt(offset << 8 | sectors);
        file.seek(SECTOR + 4L * index(pos));
        file.writeInt((int) (System.currentTimeMillis() / 1000));
    }

    @Override
    public void close() throws IOException {
        if (file != null) {
            file.close();
        }
    }
}
