/* Stand-in for the ZKTeco SDK (not served): the stand-in reader logs nothing, so levels are unused. */
package com.zkteco.android.biometric.core.utils;

public final class LogHelper {
    private LogHelper() {
    }

    public static void setLevel(int level) {
    }

    public static void setNDKLogLevel(int level) {
    }
}
