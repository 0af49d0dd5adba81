/*
 * Registers the /pregen command tree and keeps the settings and task it acts on in static volatile
 * fields shared by all handlers. The world and center commands only record where the next run
 * goes; start reads those fields, resume reads the last run from PreGenSaveFile, and both reach
 * the six-argument startPreGen, which checks bounds and heap, configures a DynamicBatchPreGen and
 * runs its start on a daemon thread. Stop, reset and status inspect the same activeTask, which
 * stays set after the task ends. The start, resume, reset and stop handlers are synchronized on
 * the class, so their checks of activeTask cannot interleave with another start.
 */
package com.example.pregen;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.io.IOException;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.DimensionArgument;
import net.minecraft.commands.arguments.coordinates.ColumnPosArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ColumnPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class PreGenCommand {

    /** Minecraft's hard coordinate limit for block positions. */
    private static final long MAX_WORLD_COORDINATE = 29_999_984L;

    // Holds the active background task coordinator
    private static volatile DynamicBatchPreGen activeTask = null;
    // Where and around which center the next /pregen start works; null world = the command source's level.
    private static volatile ResourceKey<Level> selectedWorld = null;
    /**
     * Block coordinates defaulting to [0, 0]; a start reads them at call time, so a change affects
     * only later starts and never a running task.
     */
    private static volatile int centerX = 0;
    private static volatile int centerZ = 0;

    /**
     * Every branch ends in one of the handlers below, whose return value is the command result: 1
     * on success, 0 when the command refuses.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext context, Commands.CommandSelection environment) {
        dispatcher.register(Commands.m_82127_("pregen")
                .requires(source -> source.m_6761_(2)) // Requires OP level 2 (operators)
                .then(Commands.m_82127_("start")
                        .then(Commands.m_82129_("world_k", IntegerArgumentType.integer(1, 100))
                                // Center, world and config are re-read on every start.
                                .executes(ctx -> startPreGen(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "world_k"), false))
                                .then(Commands.m_82127_("profile")
                                        // Runs with profiling enabled.
                                        .executes(ctx -> startPreGen(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "world_k"), true))
                                )
                        )
                )
                .then(Commands.m_82127_("world")
                        // Shows or sets the world the next /pregen start generates in.
                        // Defaults to the world of the command source.
                        .executes(ctx -> showSettings(ctx.getSource()))
                        .then(Commands.m_82129_("dimension", DimensionArgument.m_88805_())
                                .executes(ctx -> setWorld(ctx.getSource(), DimensionArgument.m_88808_(ctx, "dimension")))
                        )
                )
                .then(Commands.m_82127_("center")
                        .executes(ctx -> showSettings(ctx.getSource()))
                        // Block coordinates of the next area's center.
                        .then(Commands.m_82129_("position", ColumnPosArgument.m_118989_())
                                .executes(ctx -> setCenter(ctx.getSource(), ColumnPosArgument.m_118992_(ctx, "position")))
                        )
                )
                .then(Commands.m_82127_("resume")
                        // Restarts the last run recorded in the save file.
                        .executes(ctx -> resumePreGen(ctx.getSource()))
                )
                .then(Commands.m_82127_("reset")
                        // Forgets this world's save file so the next /pregen start begins fresh.
                        // Chunks that exist on disk are still kept while skip_existing_chunks=true.
                        .executes(ctx -> resetSaveFile(ctx.getSource()))
                )
                .then(Commands.m_82127_("stop")
                        .executes(ctx -> stopPreGen(ctx.getSource()))
                )
                .then(Commands.m_82127_("status")
                        .executes(ctx -> statusPreGen(ctx.getSource()))
                )
        );
    }

    /**
     * Reads the center at call time and passes it on; a world that does not resolve ends the
     * command with 0 before any task is built.
     */
    private static synchronized int startPreGen(CommandSourceStack source, int worldK, boolean profile) {
        ServerLevel level = selectedLevel(source);
        return level == null ? 0 : startPreGen(source, level, worldK, centerX, centerZ, profile);
    }

    /** The level /pregen world points at, or a warning when that world is not loaded. */
    private static ServerLevel selectedLevel(CommandSourceStack source) {
        ResourceKey<Level> worldKey = selectedWorld;
        // A null key means no /pregen world was given, so the source's own level is used.
        ServerLevel level = worldKey != null ? source.m_81377_().m_129880_(worldKey) : source.m_81372_();
        // A key that resolves to no loaded level is reported by name, and every caller treats the
        // returned null as a refusal.
        if (level == null) {
            source.m_81352_(Component.m_237113_("§c[PreGen] World " + worldKey.m_135782_()
                    + " is not loaded. Choose another with /pregen world <dimension>."));
        }
        return level;
    }

    private static synchronized int resumePreGen(CommandSourceStack source) {
        ServerLevel level = selectedLevel(source);
        if (level == null) {
            return 0;
        }
        PreGenSaveFile record;
        // Both IOException and RuntimeException while reading are reported to the source instead
        // of escaping the command.
        try {
            record = PreGenSaveFile.load(level);
        } catch (IOException | RuntimeException failure) {
            source.m_81352_(Component.m_237113_("§c[PreGen] Could not read the save file: " + failure.getMessage()));
            return 0;
        }
        // A record whose seed changed or that holds no last run cannot be resumed, so the user is
        // pointed at /pregen start.
        if (record.seedChanged() || !record.hasLastRun()) {
            source.m_81352_(Component.m_237113_("§e[PreGen] No earlier Ultra Fast Pregen run is recorded in "
                    + level.m_46472_().m_135782_() + ". Use /pregen start <world_k>."));
            return 0;
        }
        // A completed run still restarts; the message only warns that finished tiles will be
        // skipped.
        if (record.lastCompleted()) {
            source.m_288197_(() -> Component.m_237113_(String.format(
                    "§7[PreGen] The last run (%dk centered on [%d, %d]) already completed; every finished tile is skipped.",
                    record.lastWorldK(), record.lastCenterX(), record.lastCenterZ())), false);
        }
        // Uses the recorded size and center without touching centerX, centerZ or selectedWorld,
        // and never profiles.
        return startPreGen(source, level, record.lastWorldK(), record.lastCenterX(), record.lastCenterZ(), false);
    }

    private static synchronized int resetSaveFile(CommandSourceStack source) {
        ServerLevel level = selectedLevel(source);
        if (level == null) {
            return 0;
        }
        DynamicBatchPreGen task = activeTask;
        // Refused while a task runs, so the save file is not deleted underneath it.
        if (task != null && task.isRunning()) {
            source.m_81352_(Component.m_237113_("§c[PreGen] Stop the running task before resetting its save file."));
            return 0;
        }
        try {
            // delete reports whether a file existed; both outcomes return 1, and only an
            // IOException returns 0.
            boolean deleted = PreGenSaveFile.delete(level);
            source.m_288197_(() -> Component.m_237113_(deleted
                    ? "§a[PreGen] Forgot Ultra Fast Pregen's progress in " + level.m_46472_().m_135782_()
                    + "; chunks that exist on disk are still kept while skip_existing_chunks=true."
                    : "§7[PreGen] " + level.m_46472_().m_135782_() + " has no Ultra Fast Pregen save file."), true);
            return 1;
        } catch (IOException failure) {
            source.m_81352_(Component.m_237113_("§c[PreGen] Could not delete the save file: " + failure.getMessage()));
            return 0;
        }
    }

    private static synchronized int startPreGen(CommandSourceStack source, ServerLevel level, int worldK, int x, int z, boolean profile) {
        // One running task at a time; a finished task still held in activeTask does not block a
        // new start.
        if (activeTask != null && activeTask.isRunning()) {
            source.m_81352_(Component.m_237113_("§c[PreGen] A pre-generation task is already currently running!"));
            return 0;
        }

        // Half the area's side plus a safety margin, in blocks.
        long reach = worldK * 500L + 160L;
        // Casting before Math.abs keeps Integer.MIN_VALUE from staying negative. Example: worldK
        // 100 gives reach 50,160; x = 29,950,000 sums to 30,000,160, over the limit, while x =
        // 29,000,000 sums to 29,050,160 and passes.
        if (Math.abs((long) x) + reach > MAX_WORLD_COORDINATE || Math.abs((long) z) + reach > MAX_WORLD_COORDINATE) {
            source.m_81352_(Component.m_237113_(String.format(
                    "§c[PreGen] A %dk area centered on [%d, %d] reaches past the world limit of ±%d.",
                    worldK, x, z, MAX_WORLD_COORDINATE)));
            return 0;
        }

        // The config is loaded again for every start, so edits to the file apply to the next run.
        PreGenConfig config = PreGenConfig.load();
        long freeHeap = PreGenConfig.freeHeapBytes();
        // fitBatchToHeap may lower the configured batch for the free heap measured just before;
        // any change triggers the warning below.
        int batch = PreGenConfig.fitBatchToHeap(config.batchSizeBlocks, freeHeap);
        if (batch != config.batchSizeBlocks) {
            // The heap figure is shown in GB: 3,221,225,472 free bytes divided by 1024³ prints
            // 3.0.
            String warning = String.format(
                    "§e[PreGen] Only %.1f GB of heap is free, too little for batch_size=%d; using %d (a little slower). "
                            + "Give Minecraft more memory (-Xmx on a server, the launcher's memory setting in singleplayer) "
                            + "to use the configured size.",
                    freeHeap / (1024.0 * 1024.0 * 1024.0), config.batchSizeBlocks, batch);
            source.m_288197_(() -> Component.m_237113_(warning), true);
        }

        // Immediate Visual Feedback
        source.m_288197_(() -> Component.m_237113_(String.format(
                "§a[PreGen] Starting generation for %dk x %dk in %s centered on [%d, %d] | Batch: %d x %d blocks | Threads: %d%s | Existing chunks: %s §7(change in config/%s)",
                worldK, worldK, level.m_46472_().m_135782_(), x, z, batch, batch, config.threads, config.threadsFromCpuCount ? " (max)" : "",
                config.skipExistingChunks ? "kept" : "overwritten",
                PreGenConfig.FILE_NAME)), true);

        // Progress messages reach only a player source, each passed to the server's execute rather
        // than sent from the calling thread; console sources get none.
        DynamicBatchPreGen task = new DynamicBatchPreGen(level, worldK, batch, config.threads, x, z, msg -> {
            Entity entity = source.m_81373_();
            if (entity instanceof ServerPlayer player) {
                source.m_81377_().execute(() -> {
                    player.m_213846_(Component.m_237113_("§7" + msg));
                });
            }
        });
        // Every setter runs before the thread starts, so the task begins with these values.
        task.setTerrainPipeline(config.terrainPipeline);
        task.setParallelSteps(config.parallelSteps);
        task.setReleaseMemoryEachBatch(config.releaseMemoryEachBatch);
        task.setSkipExistingChunks(config.skipExistingChunks);
        // Overlapping batches only when the free heap allows it.
        if (!PreGenConfig.overlapFits(batch, freeHeap)) {
            task.setOverlapBatches(false);
        }
        if (profile) {
            task.enableProfiling();
        }
        // Stored before the thread starts, so stop and status can see the task at once.
        activeTask = task;

        Thread coordinator = new Thread(task::start, "PreGen-Worker");
        // Daemon, so this thread alone does not keep the JVM alive at shutdown.
        coordinator.setDaemon(true);
        coordinator.start();

        // Returns 1 as soon as the thread starts; later progress arrives only through the message
        // callback.
        return 1;
    }

    /**
     * Not synchronized because it only stores the key for the next start; runningNote tells the
     * user that a running task keeps its own world.
     */
    private static int setWorld(CommandSourceStack source, ServerLevel level) {
        selectedWorld = level.m_46472_();
        source.m_288197_(() -> Component.m_237113_("§a[PreGen] Next /pregen start generates in §f"
                + level.m_46472_().m_135782_() + "§a" + runningNote()), true);
        return 1;
    }

    /**
     * Stores the column's x and z as the next center; as with setWorld, a running task is
     * unaffected.
     */
    private static int setCenter(CommandSourceStack source, ColumnPos position) {
        centerX = position.f_140723_();
        centerZ = position.f_140724_();
        source.m_288197_(() -> Component.m_237113_(String.format(
                "§a[PreGen] Next /pregen start is centered on block §f[%d, %d]§a%s",
                position.f_140723_(), position.f_140724_(), runningNote())), true);
        return 1;
    }

    /**
     * Supplies the ending for world and center confirmations: a note while a task runs, otherwise
     * a plain period.
     */
    private static String runningNote() {
        DynamicBatchPreGen task = activeTask;
        return task != null && task.isRunning() ? " §7(the running task keeps its current settings)" : ".";
    }

    private static int showSettings(CommandSourceStack source) {
        source.m_288197_(() -> Component.m_237113_(settingsLine()), false);
        return 1;
    }

    /**
     * selectedWorld is read once into a local, so the null check and the printed name use the same
     * value.
     */
    private static String settingsLine() {
        ResourceKey<Level> worldKey = selectedWorld;
        return String.format("§7[PreGen] Next start: world §f%s§7, center §f[%d, %d]§7. "
                        + "Change with /pregen world <dimension> and /pregen center <x> <z>.",
                worldKey != null ? worldKey.m_135782_().toString() : "your current world",
                centerX, centerZ);
    }

    /**
     * cancel only requests the stop; activeTask stays set, and isRunning alone decides when a new
     * start is allowed.
     */
    private static synchronized int stopPreGen(CommandSourceStack source) {
        if (activeTask == null || !activeTask.isRunning()) {
            source.m_81352_(Component.m_237113_("§e[PreGen] No active pre-generation task is running."));
            return 0;
        }
        activeTask.cancel();
        source.m_288197_(() -> Component.m_237113_("§6[PreGen] Cancellation request sent. Task will stop after finishing current batch."), true);
        return 1;
    }

    private static int statusPreGen(CommandSourceStack source) {
        // Read once, so every getter below queries the same task even if a start replaces
        // activeTask meanwhile.
        DynamicBatchPreGen task = activeTask;
        // activeTask is null until a start or resume builds a task and is never cleared here, so
        // afterwards status reports the last task, finished or not.
        if (task == null) {
            source.m_288197_(() -> Component.m_237113_("§7[PreGen] Status: §eIdle §7(No active pre-generation task).\n" + settingsLine()), false);
            return 1;
        }

        int current = task.getCurrentBatchIndex();
        int completedBatches = task.getCompletedBatchesCount();
        int total = task.getTotalBatchesCount();
        int completedChunks = task.getCompletedChunksCount();
        int totalChunks = task.getTotalWorldChunks();
        double overallSpeed = task.getRealtimeChunksPerSecond();

        // Heap figures are truncated to whole MB; used is total minus free, so 4096 total with
        // 1024 free shows 3072.
        long totalMemoryMB = Runtime.getRuntime().totalMemory() / (1024L * 1024L);
        long freeMemoryMB = Runtime.getRuntime().freeMemory() / (1024L * 1024L);
        long usedMemoryMB = totalMemoryMB - freeMemoryMB;
        long maxMemoryMB = Runtime.getRuntime().maxMemory() / (1024L * 1024L);

        // Format nicely for output
        String msg = String.format(
                "§6========== [PreGen Status] ==========\n" +
                "§aOverall Progress: §e%.1f%%\n" +
                "§aCompleted Tiles: §e%d / %d\n" +
                "§aProcessed Chunks: §f%d / %d §7(%d skipped: already generated)\n" +
                "§aWorld: §f%s §7| §aCenter: §f[%d, %d]\n" +
                "§aCurrent Tile: §f%d §7Block [%d, %d]\n" +
                "§aOverall Speed: §f%.1f chunks/s\n" +
                "§aElapsed Time: §f%s §7| §aRemaining ETA: §e%s\n" +
                "§aJVM RAM Usage: §f%dMB / %dMB §7(Max: %dMB)\n" +
                "§6=====================================",
                task.getProgressPercent(),
                completedBatches, total,
                completedChunks, totalChunks, task.getResumedChunksCount(),
                task.getWorldName(), task.getCenterX(), task.getCenterZ(),
                current, task.getCurrentMinX(), task.getCurrentMinZ(),
                overallSpeed,
                DynamicBatchPreGen.formatDuration(task.getElapsedMillis()),
                task.getEstimatedRemainingTime(),
                usedMemoryMB, totalMemoryMB, maxMemoryMB
        );

        source.m_288197_(() -> Component.m_237113_(msg), false);
        return 1;
    }
}
