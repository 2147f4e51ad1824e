/* Stand-in for the ZKTeco SDK (not served): the one transport the reader uses. */
package com.zkteco.android.biometric.core.device;

public enum TransportType {
    SERIALPORT
}
