package com.lorbevex.start;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Runs a device stand-in from stubs/devices on a pseudo-terminal linked at a temporary path, with
 * its card file or record at {@link #file}.
 */
public final class DeviceStandIn implements AutoCloseable {
    public final String port;
    public final File file;
    private final Process process;

    private DeviceStandIn(String code, String extra) throws IOException {
        File dir = Files.createTempDirectory("device").toFile();
        port = new File(dir, "tty").getPath();
        file = new File(dir, "data");
        ProcessBuilder builder = new ProcessBuilder("python3", "-c", code, port, file.getPath(), extra).redirectErrorStream(true);
        builder.environment().put("PYTHONPATH", "stubs/devices");
        process = builder.start();
        new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
    }

    public static DeviceStandIn start(String script) throws IOException {
        return new DeviceStandIn("import runpy; runpy.run_path('stubs/devices/" + script + "', run_name='__main__')", "");
    }

    /** A device that records what it reads as hex in {@link #file} and answers each read with the next of the comma-separated hex replies. */
    public static DeviceStandIn replying(String hexReplies) throws IOException {
        return new DeviceStandIn("import sys, pty_device; replies = [bytes.fromhex(h) for h in sys.argv[3].split(',')];"
                + " pty_device.serve(sys.argv[1], lambda b: (open(sys.argv[2], 'a').write(b.hex()), b.clear(), replies.pop(0) if replies else b'')[2])", hexReplies);
    }

    /** What the stand-in recorded in {@link #file}. */
    public String data() throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        process.destroy();
    }
}
