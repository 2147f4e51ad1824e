package com.lorbevex.start;

import android.os.Build;

import org.robolectric.util.ReflectionHelpers;

/** Gives the Build values that DeviceUtils reads to pick a board, as a handheld's system would. */
public final class Board {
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
}
