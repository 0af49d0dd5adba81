/* Stand-in of Minecraft's CommandBuildContext (not the real game): what arguments may look up while commands are built. */
package net.minecraft.commands;

public interface CommandBuildContext {
}
