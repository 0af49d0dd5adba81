/* Stand-in of Minecraft's HolderGetter (not the real game): looks a registered value up by id. */
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public interface HolderGetter<T> {
    Optional<Holder<T>> get(ResourceLocation id);
}
