package com.lorbevex.idcard;

import java.util.HashMap;
import java.util.Map;

/**
 * Reader configuration codes that RCardConfig looks up by the first 22 characters of the SAM
 * identifier; each value is 32 hex digits. ReaderConfig fills it when the app starts.
 */
public class IDKeys {
    public static final Map<String, String> configs = new HashMap<>();
}
