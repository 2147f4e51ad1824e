package com.lorbevex.rskdemo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Adds the reader configuration codes shipped in reader_configs.txt, one "SAM prefix=code" a line;
 * blank lines and lines starting with # are skipped.
 */
public class ReaderConfig {
    public static void addTo(Map<String, String> configs) {
        InputStream in = ReaderConfig.class.getResourceAsStream("reader_configs.txt");
        if (in == null) return;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                int split = line.indexOf('=');
                if (line.startsWith("#") || split < 0) continue;
                configs.put(line.substring(0, split).trim(), line.substring(split + 1).trim());
            }
        } catch (IOException ignored) {
        }
    }
}
