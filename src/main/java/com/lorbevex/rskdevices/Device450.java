/*
 * Holds device paths for the Android 9 board, which DeviceUtils picks by release alone and never
 * by SOC_NAME. Only the ID card/UHF power node, the printer power node and uartChangeGpio hold
 * paths; the scanner power and ring getters return empty strings.
 */
package com.lorbevex.rskdevices;

import android.os.Build;

public class Device450 {
	public static String SOC_NAME = "450(8953)";
	/**
	 * The ttyHS0 to ttyHS2 fields name /dev/ttyMSM devices, and printerSerial and scannerSerial
	 * both return ttyMSM1.
	 */
	public static String ttyHS0 = "/dev/ttyMSM0";
	public static String ttyHS1 = "/dev/ttyMSM1";
	public static String ttyHS2 = "/dev/ttyMSM2";
	public static String ttyHS3 = "";

	private static String mcuPowerGpio = "/sys/devices/platform/soc/soc:meig_ruisike_demo/mcuPowerGpio";
	private static String scanRingGpio = "";
	private static String usbSwGpio = "";
	private static String scanResetGpio = "";
	private static String scanPowerGpio = "";
	private static String IdPwrEnGpio =  "/sys/devices/platform/soc/soc:meig_ruisike_demo/idLdoGpio";

	public static String idCardPower(){
		return IdPwrEnGpio;
	}
	public static String idCardSerial(){
		// R860 builds use ttyMSM0, and DeviceUtils.setIdCardPower also skips uartChangeGpio for
		// them.
		if(Build.DISPLAY.contains("R860")){
			return ttyHS0;
		}
		return ttyHS2;
	}

	public static String printerPower(){
		return mcuPowerGpio;
	}
	public static String printerSerial(){
		return ttyHS1;
	}

	public static String scannerPower(){
		return scanPowerGpio;
	}
	public static String scanRingGpio() {
		return scanRingGpio;
	}
	public static String scannerSerial(){
		return ttyHS1;
	}

	public static String uhfPower(){
		return IdPwrEnGpio;
	}
	public static String uhfSerial(){
		return ttyHS2;
	}
	public static String uhfEnable() {
		return IdPwrEnGpio;
	}

	/**
	 * This field is package-private and is read by DeviceUtils.setIdCardPower as the second node
	 * it writes with the ID card power.
	 */
	static final String uartChangeGpio = "/sys/devices/platform/soc/soc:meig_ruisike_demo/uartChangeGpio";
}
