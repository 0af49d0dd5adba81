/*
 * Stand-in of Minecraft's dedicated server (not the real game): a server folder with the world
 * (overworld, the nether in DIM-1, the end in DIM1, a fixed seed), one operator online, and a
 * server thread that runs commands and the tasks handed to it. It loads the mod as Forge does:
 * it constructs the @Mod class and posts RegisterCommandsEvent. What a command source or the
 * player receives is printed, without its colour codes.
 */
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

public class MinecraftServer implements CommandSource, Executor {
    /** The level seed of the stand-in world. */
    public static final long SEED = 4_815_162_342L;
    /** The mod classes Forge would find by their @Mod annotation. */
    private static final String[] MOD_CLASSES = {"com.example.pregen.PreGenMod"};

    private final File directory;
    private final long seed;
    private final PrintStream out;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final StructureTemplateManager templateManager = new StructureTemplateManager();
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final Thread thread = new Thread(this::runServer, "Server thread");
    private volatile boolean running = true;
    private ServerPlayer player;

    public MinecraftServer(File directory, long seed, PrintStream out) {
        this.directory = directory;
        this.seed = seed;
        this.out = out;
    }

    /** Starts the server thread, creates the world and loads the mods on it. */
    public void start() {
        thread.start();
        m_18691_(() -> {
            FMLPaths.loadAbsolutePaths(directory.toPath());
            Registry<Biome> biomes = new Registry<>();
            biomes.register(Biome.PLAINS.toString(), new Biome());
            registryAccess.add(Registries.f_256952_, biomes);
            addLevel(Level.f_46428_, -64, 384);
            addLevel(Level.f_46429_, 0, 256);
            addLevel(Level.f_46430_, 0, 256);
            levels.get(Level.f_46428_).holdSpawnChunks();
            player = new ServerPlayer(this, "Operator", 4);
            playerList.add(player);
            // Mods are constructed here, after the levels and the player already exist; Forge
            // constructs them during loading, before any world is made.
            for (String modClass : MOD_CLASSES) {
                try {
                    Class<?> type = Class.forName(modClass, true, ClassLoader.getSystemClassLoader());
                    if (type.isAnnotationPresent(Mod.class)) {
                        type.getDeclaredConstructor().newInstance();
                    }
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Could not load mod " + modClass, e);
                }
            }
            MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands, Commands.CommandSelection.DEDICATED, new CommandBuildContext() { }));
            return null;
        }).join();
    }

    private void addLevel(ResourceKey<Level> dimension, int minY, int height) {
        Path folder = DimensionType.m_196975_(dimension, m_129843_(LevelResource.f_78182_)).resolve("region");
        NoiseSettings noise = new NoiseSettings(minY, height, 1, 2);
        levels.put(dimension, new ServerLevel(this, dimension, minY, height, seed,
                new NoiseBasedChunkGenerator(Holder.m_205709_(new NoiseGeneratorSettings(noise))), folder));
    }

    private void runServer() {
        while (running) {
            try {
                Runnable task = tasks.poll(50, TimeUnit.MILLISECONDS);
                if (task != null) {
                    task.run();
                } else {
                    // Levels tick only when no task arrived within 50 ms, so a steady stream of
                    // tasks holds their game time back; the game ticks every 50 ms and runs queued
                    // tasks in the time between ticks.
                    levels.values().forEach(ServerLevel::tick);
                }
            } catch (InterruptedException e) {
                running = false;
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        for (ServerLevel level : levels.values()) {
            try {
                level.save();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** Stops the server: the server thread saves the held chunks and ends. */
    public void stop() throws InterruptedException {
        execute(() -> running = false);
        thread.join();
    }

    @Override
    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    public <V> CompletableFuture<V> m_18691_(Supplier<V> supplier) {
        return Thread.currentThread() == thread ? CompletableFuture.completedFuture(supplier.get())
                : CompletableFuture.supplyAsync(supplier, tasks::add);
    }

    /** Runs a typed line on the server thread: as the player when it starts with "player ", else as the console. */
    public void runCommand(String line) {
        m_18691_(() -> {
            boolean asPlayer = line.startsWith("player ");
            String command = asPlayer ? line.substring("player ".length()) : line;
            CommandSourceStack source = asPlayer
                    ? new CommandSourceStack(player, 4, levels.get(Level.f_46428_), this, player)
                    : new CommandSourceStack(this, 4, levels.get(Level.f_46428_), this, null);
            // Only syntax errors are caught: any other exception from a command completes the
            // future exceptionally and join throws it to the caller, while the game catches it and
            // tells the source that the command failed.
            try {
                commands.execute(command.startsWith("/") ? command.substring(1) : command, source);
            } catch (CommandSyntaxException e) {
                // A syntax error reaches the source as brigadier's whole message on one uncoloured
                // line; the game sends it in red, with the input context on a line of its own.
                source.m_81352_(Component.m_237113_(e.getMessage()));
            }
            return null;
        }).join();
    }

    @Override
    public void m_213846_(Component message) {
        print(message.getString());
    }

    public void print(String text) {
        out.println(text.replaceAll("§.", ""));
    }

    public ServerLevel m_129880_(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public boolean m_130010_() {
        return running;
    }

    public File m_6237_() {
        return directory;
    }

    public Path m_129843_(LevelResource resource) {
        return directory.toPath().resolve("world").resolve(resource.id()).normalize();
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public StructureTemplateManager templateManager() {
        return templateManager;
    }
}
