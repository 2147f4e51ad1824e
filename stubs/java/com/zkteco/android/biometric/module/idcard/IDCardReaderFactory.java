/* Stand-in for the ZKTeco SDK (not served): builds the serial reader from the parameter map. */
package com.zkteco.android.biometric.module.idcard;

import android.content.Context;

import com.zkteco.android.biometric.core.device.TransportType;

import java.util.Map;

public final class IDCardReaderFactory {
    private IDCardReaderFactory() {
    }

    public static IDCardReader createIDCardReader(Context context, TransportType type, Map<String, Object> params) {
        return new IDCardReader((String) params.get("param.key.serialname"), (Integer) params.get("param.key.baudrate"));
    }

    public static void destroy(IDCardReader reader) {
        reader.close(0);
    }
}
