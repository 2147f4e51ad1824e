/*
 * Holds device paths for the 7885 board: serial devices /dev/ttyS0 to ttyS3 kept in fields named
 * ttyHS, and control files under /sys/class/deviceControl. DeviceUtils calls these getters when
 * Build.SOC_MODEL contains SOC_NAME, and isIdCard7885 also picks this class for P8 and K65 builds
 * on any release.
 */
package com.lorbevex.rskdevices;

public class Device7885 {
    public static String SOC_NAME = "7885";

    //  TTY
    public static String ttyHS0 = "/dev/ttyS0";
    public static String ttyHS2 = "/dev/ttyS2";
    public static String ttyHS1 = "/dev/ttyS1";
    public static String ttyHS3 = "/dev/ttyS3";

    /**
     * This node is shared by printerPower and uhfPower, so DeviceUtils.setUhfPower on this board
     * switches printer power too.
     */
    private static String printerMcuPower = "/sys/class/deviceControl/MCU_PWDN_EN_GPIO49/ctrl";
    private static String scanRingGpio = "/sys/class/deviceControl/SCAN_E20_2D_REST_GPIO50/ctrl";

    private static String scanResetGpio = "";

    private static String scanPowerGpio = "/sys/class/deviceControl/SCAN_PWE_ENA_GPIO149/ctrl";

    /**
     * This node is shared by idCardPower and uhfEnable.
     */
    private static String IdPwrEnGpio = "/sys/class/deviceControl/POWER_EN_ID_GPIO146/ctrl";

    private static String usbSwGpio = "/sys/class/deviceControl/FINGER_USB_IO97_EN/ctrl";

    /**
     * The value is empty, so otgPwrEnGpio() returns an empty string.
     */
    private static String otgPwrEnGpio = "";


    public static String idCardPower() {
        return IdPwrEnGpio;
    }

    public static String idCardSerial() {
        // The ID card and UHF reader both use /dev/ttyS2.
        return ttyHS2;
    }

    public static String printerPower() {
        return printerMcuPower;
    }

    public static String printerSerial() {
        return ttyHS0;
    }

    public static String scannerPower() {
        return scanPowerGpio;
    }

    public static String scanRingGpio() {
        return scanRingGpio;
    }

    public static String scannerSerial() {
        return ttyHS1;
    }

    public static String uhfPower() {
        return printerMcuPower;
    }

    public static String uhfSerial() {
        return ttyHS2;
    }

    public static String uhfEnable() {
        return IdPwrEnGpio;
    }

    public static String otgSwitch() {
        return usbSwGpio;
    }

    public static String otgPwrEnGpio() {
        return otgPwrEnGpio;
    }
}
