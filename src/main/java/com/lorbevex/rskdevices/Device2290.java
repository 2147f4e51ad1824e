/*
 * Holds fixed device paths for the 2290 board: serial devices under /dev and control nodes under
 * /sys/ruisike. DeviceUtils calls these static getters when Build.SOC_MODEL contains SOC_NAME.
 */
package com.lorbevex.rskdevices;

public class Device2290 {
    public static String SOC_NAME = "2290";
    //  TTY
    public static String ttyHS1 = "/dev/ttyHS1";
    public static String ttyHS2 = "/dev/ttyHS2";
    /**
     * The ID card and UHF reader share this serial device, since idCardSerial and uhfSerial both
     * return it.
     */
    public static String ttyHS3 = "/dev/ttyHS4";

    private static String printerMcuPower = "/sys/ruisike/GPIO111";
    private static String scanRingGpio = "/sys/ruisike/scanRingGpio";
    private static String scanPowerGpio = "/sys/ruisike/scanPowerGpio";
    /**
     * One node serves idCardPower, uhfPower and uhfEnable, so switching any of them switches all
     * three.
     */
    private static String IdPwrEnGpio = "/sys/ruisike/idLdoGpio";

    public static String idCardPower() {
        return IdPwrEnGpio;
    }

    public static String idCardSerial() {
        return ttyHS3;
    }

    public static String printerPower() {
        return printerMcuPower;
    }

    public static String printerSerial() {
        return ttyHS1;
    }

    public static String scannerPower() {
        return scanPowerGpio;
    }

    public static String scanRingGpio() {
        return scanRingGpio;
    }

    public static String scannerSerial() {
        return ttyHS2;
    }

    public static String uhfPower() {
        return IdPwrEnGpio;
    }

    public static String uhfSerial() {
        return ttyHS3;
    }

    public static String uhfEnable() {
        return IdPwrEnGpio;
    }
}
