package com.example.pregen;

import java.nio.file.Path;
import java.util.function.Consumer;

/** Samples the run's threads and writes a step-timing report; see the profiling work. */
public class PreGenProfiler {

    public static PreGenProfiler start(Path serverDirectory, Consumer<String> log) {
        throw new UnsupportedOperationException("Profiling is not written yet");
    }

    public void finish(Consumer<String> log) {
        throw new UnsupportedOperationException("Profiling is not written yet");
    }
}
