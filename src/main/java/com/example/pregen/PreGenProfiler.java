package com.example.pregen;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Samples the stacks of the run's own threads at a short fixed interval and writes, for each kind
 * of thread, the methods of this mod and of Minecraft most often on top of its stack. A frame of
 * other code (the JDK, waiting) counts for the nearest such method below it, or as other code.
 */
public class PreGenProfiler {
    private static final long INTERVAL_MILLIS = 5L;
    private static final int TOP_METHODS = 15;
    private static final String OTHER = "(other code, idle or waiting)";

    /** Per kind of thread: the samples taken and the count of each method on top. */
    private final Map<String, Map<String, Integer>> samples = new LinkedHashMap<>();
    private final Path serverDirectory;
    private final Thread sampler;
    private volatile boolean running = true;

    private PreGenProfiler(Path serverDirectory) {
        this.serverDirectory = serverDirectory;
        this.sampler = new Thread(this::sample, "PreGen-Profiler");
        sampler.setDaemon(true);
    }

    public static PreGenProfiler start(Path serverDirectory, Consumer<String> log) {
        PreGenProfiler profiler = new PreGenProfiler(serverDirectory);
        profiler.sampler.start();
        log.accept(String.format("[PreGen] Profiling on: sampling the run's threads every %d ms.", INTERVAL_MILLIS));
        return profiler;
    }

    /** The kind of a thread of the run, or null for any other thread. */
    private static String kind(String threadName) {
        if (threadName.equals("PreGen-Worker")) {
            return "Coordinator (PreGen-Worker)";
        }
        if (threadName.startsWith("PreGen-Worker-")) {
            return "Workers (PreGen-Worker-<n>)";
        }
        return threadName.equals("PreGen-Tail") ? "Tail (PreGen-Tail)" : null;
    }

    private void sample() {
        while (running) {
            for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
                String kind = kind(entry.getKey().getName());
                if (kind == null || entry.getValue().length == 0) {
                    continue;
                }
                String top = OTHER;
                for (StackTraceElement frame : entry.getValue()) {
                    if (frame.getClassName().startsWith("com.example.") || frame.getClassName().startsWith("net.minecraft.")) {
                        top = frame.getClassName() + "." + frame.getMethodName();
                        break;
                    }
                }
                synchronized (samples) {
                    samples.computeIfAbsent(kind, key -> new HashMap<>()).merge(top, 1, Integer::sum);
                }
            }
            try {
                Thread.sleep(INTERVAL_MILLIS);
            } catch (InterruptedException interrupted) {
                return;
            }
        }
    }

    /** Stops sampling and writes the report into the server folder, one file per run. */
    public void finish(Consumer<String> log) {
        running = false;
        sampler.interrupt();
        try {
            sampler.join(1000L);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        List<String> report = new ArrayList<>();
        report.add("Step-timing report of /pregen, " + LocalDateTime.now().withNano(0));
        report.add("Samples every " + INTERVAL_MILLIS + " ms; each line: share of the kind's samples, samples, method on top of the stack.");
        synchronized (samples) {
            samples.forEach((kind, counts) -> {
                int total = counts.values().stream().mapToInt(Integer::intValue).sum();
                report.add("");
                report.add(kind + ": " + total + " samples");
                List<Map.Entry<String, Integer>> sorted = new ArrayList<>(counts.entrySet());
                sorted.sort(Map.Entry.<String, Integer>comparingByValue().reversed());
                int rest = total;
                for (Map.Entry<String, Integer> method : sorted.subList(0, Math.min(TOP_METHODS, sorted.size()))) {
                    report.add(String.format("  %5.1f%% %7d  %s", method.getValue() * 100.0 / total, method.getValue(), method.getKey()));
                    rest -= method.getValue();
                }
                if (rest > 0) {
                    report.add(String.format("  %5.1f%% %7d  %s", rest * 100.0 / total, rest, "(all other methods)"));
                }
            });
        }
        Path file = serverDirectory.resolve("pregen-profile-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")) + ".txt");
        try {
            Files.write(file, report);
            log.accept("[PreGen] Step-timing report written to " + file);
        } catch (IOException failure) {
            log.accept("[PreGen] Could not write the step-timing report " + file + ": " + failure.getMessage());
        }
    }
}
