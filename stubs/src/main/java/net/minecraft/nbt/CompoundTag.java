/* Stand-in of Minecraft's CompoundTag (not the real game): named tags. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public Tag m_128365_(String key, Tag value) {
        return tags.put(key, value);
    }

    public void m_128405_(String key, int value) {
        tags.put(key, new IntTag(value));
    }

    public void m_128356_(String key, long value) {
        tags.put(key, new LongTag(value));
    }

    public void m_128359_(String key, String value) {
        tags.put(key, new StringTag(value));
    }

    public void putByte(String key, byte value) {
        tags.put(key, new ByteTag(value));
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    public String m_128461_(String key) {
        return tags.get(key) instanceof StringTag tag ? tag.value() : "";
    }

    public CompoundTag m_128469_(String key) {
        return tags.get(key) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    public int m_128451_(String key) {
        Tag tag = tags.get(key);
        // Only int and byte tags are read here, and others give 0; Minecraft's class reads any
        // numeric tag.
        return tag instanceof IntTag value ? value.value() : tag instanceof ByteTag value ? value.value() : 0;
    }

    public long m_128454_(String key) {
        return tags.get(key) instanceof LongTag tag ? tag.value() : 0L;
    }

    public double getDouble(String key) {
        return tags.get(key) instanceof DoubleTag tag ? tag.value() : 0.0;
    }

    public long[] m_128467_(String key) {
        return tags.get(key) instanceof LongArrayTag tag ? tag.m_128851_() : new long[0];
    }

    public ListTag m_128437_(String key, int type) {
        return tags.get(key) instanceof ListTag list && (list.isEmpty() || list.getElementType() == type) ? list : new ListTag();
    }

    public boolean m_128425_(String key, int type) {
        Tag tag = tags.get(key);
        // Matches the exact type only; Minecraft's class also accepts 99 as any numeric type.
        return tag != null && tag.getId() == type;
    }

    public boolean m_128441_(String key) {
        return tags.containsKey(key);
    }

    public Set<String> m_128431_() {
        return tags.keySet();
    }

    public void m_128473_(String key) {
        tags.remove(key);
    }

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> entry : tags.entrySet()) {
            out.writeByte(entry.getValue().getId());
            out.writeUTF(entry.getKey());
            entry.getValue().write(out);
        }
        out.writeByte(0);
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, tag) -> copy.tags.put(key, tag.copy()));
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        // Compares the written bytes, so entry order counts here; Minecraft compares the maps,
        // where order does not.
        return other instanceof CompoundTag tag && NbtIo.bytes(tag).equals(NbtIo.bytes(this));
    }

    @Override
    public int hashCode() {
        return NbtIo.bytes(this).hashCode();
    }

    @Override
    public String toString() {
        return tags.toString();
    }
}
