/* Stand-in of Minecraft's UpgradeData (not the real game): nothing to upgrade. */
package net.minecraft.world.level.chunk;

public class UpgradeData {
    public static final UpgradeData f_63320_ = new UpgradeData();
}
