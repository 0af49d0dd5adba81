package com.example.pregen.mixin;

import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.ChunkPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Lets a disposed grid release the light data the engine keeps for chunks that no longer exist. */
@Mixin(value = ThreadedLevelLightEngine.class, remap = false)
public interface ThreadedLevelLightEngineInvoker {

    @Invoker(value = "m_9330_", remap = false)
    void callUpdateChunkStatus(ChunkPos pos);
}
