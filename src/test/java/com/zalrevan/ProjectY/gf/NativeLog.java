package com.zalrevan.ProjectY.gf;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads what the native library's stand-in (stubs/projecty_stub.c) recorded in the file that
 * PROJECTY_NATIVE_LOG names: one line a call, the method name and then its arguments.
 */
final class NativeLog {
    /**
     * PROJECTY_NATIVE_LOG must be set. Otherwise new File(null) throws NullPointerException when
     * this class is loaded.
     */
    private static final File FILE = new File(System.getenv("PROJECTY_NATIVE_LOG"));

    private NativeLog() {
    }

    static void clear() throws IOException {
        // Truncates the file, or creates it empty.
        Files.write(FILE.toPath(), new byte[0]);
    }

    /** The calls recorded since the last clear, without the ToLogfile lines. */
    static List<String> calls() throws IOException {
        List<String> calls = new ArrayList<>();
        // A missing file reads as no calls.
        if (FILE.exists()) {
            for (String line : Files.readAllLines(FILE.toPath())) {
                if (!line.startsWith("ToLogfile ")) {
                    calls.add(line);
                }
            }
        }
        return calls;
    }
}
