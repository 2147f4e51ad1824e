package com.lorbevex.start;

import android.os.Build;

import com.lorbevex.rskdevices.Device2290;

import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;

/** Gives the Build values that DeviceUtils reads to pick a board, as a handheld's system would. */
public final class Board {
    private static final Deque<Runnable> RESTORE = new ArrayDeque<>();

    private Board() {
    }

    public static void use(String soc, String model, String display, int sdk) {
        ReflectionHelpers.setStaticField(Build.class, "SOC_MODEL", soc);
        ReflectionHelpers.setStaticField(Build.class, "MODEL", model);
        ReflectionHelpers.setStaticField(Build.class, "DISPLAY", display);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    /** The board that start.sh passes as -Dsoc, -Dmodel, -Ddisplay and -Dsdk. */
    public static void fromStart() {
        use(System.getProperty("soc"), System.getProperty("model"), System.getProperty("display"),
                Integer.parseInt(System.getProperty("sdk")));
    }

    /** Points one of a board's fixed paths (a static field of a Device class) here, until {@link #restorePaths()}. */
    public static void path(Class<?> device, String field, String value) {
        String original = ReflectionHelpers.getStaticField(device, field);
        RESTORE.push(() -> ReflectionHelpers.setStaticField(device, field, original));
        ReflectionHelpers.setStaticField(device, field, value);
    }

    /** Board 2290 with its printer serial path, which the PSAM module shares, and printer power node at the stand-in. */
    public static void printerOn2290(DeviceStandIn device) {
        use("SM2290", "RS20", "", 34);
        path(Device2290.class, "ttyHS1", device.port);
        path(Device2290.class, "printerMcuPower", new File(device.file.getParentFile(), "power").getPath());
    }

    public static void restorePaths() {
        while (!RESTORE.isEmpty()) RESTORE.pop().run();
    }
}
