/*
 * Stand-in for the Horn remote config (an outside service): the cached config for a key is the
 * file of that name in the folder that the system property horn.dir names.
 */
package com.meituan.android.common.horn;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class Horn {
    public static String accessCache(String key) {
        String dir = System.getProperty("horn.dir");
        if (dir == null) return null;
        Path file = Paths.get(dir, key);
        try {
            return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            return null;
        }
    }
}
