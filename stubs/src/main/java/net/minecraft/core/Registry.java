/* Stand-in of Minecraft's Registry (not the real game): values by id. */
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class Registry<T> {
    private final Map<ResourceLocation, Holder<T>> entries = new LinkedHashMap<>();

    public Holder<T> register(String id, T value) {
        Holder<T> holder = Holder.m_205709_(value);
        entries.put(new ResourceLocation(id), holder);
        return holder;
    }

    /** The holder of an id, or null. */
    public Holder<T> getHolder(ResourceLocation id) {
        return entries.get(id);
    }

    public HolderGetter<T> m_255303_() {
        return id -> java.util.Optional.ofNullable(getHolder(id));
    }

    /** The id of a holder, or null. */
    public ResourceLocation getKey(Holder<T> holder) {
        for (Map.Entry<ResourceLocation, Holder<T>> entry : entries.entrySet()) {
            if (entry.getValue() == holder) {
                return entry.getKey();
            }
        }
        return null;
    }
}
