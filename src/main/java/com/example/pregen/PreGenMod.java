package com.example.pregen;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The mod's entry point, constructed by Forge: it registers /pregen whenever the server builds its
 * command tree.
 */
@Mod("pregen")
public class PreGenMod {

    public PreGenMod() {
        MinecraftForge.EVENT_BUS.addListener(this::onRegisterCommands);
    }

    private void onRegisterCommands(RegisterCommandsEvent event) {
        PreGenCommand.register(event.getDispatcher(), event.getBuildContext(), event.getCommandSelection());
    }
}
