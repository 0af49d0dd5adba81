/* Stand-in of Minecraft's LevelResource (not the real game): a path inside the world folder. */
package net.minecraft.world.level.storage;

public record LevelResource(String id) {
    public static final LevelResource f_78182_ = new LevelResource(".");
}
