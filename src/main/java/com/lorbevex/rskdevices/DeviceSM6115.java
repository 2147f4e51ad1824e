/*
 * Holds paths for the 6115 board, where only the printer and scanner have nodes: ttyHS1 and
 * mcuPwrEn for the printer, and ttyHS2 with two sysfs nodes for the scanner.
 */
package com.lorbevex.rskdevices;

public class DeviceSM6115 {
	public static String SOC_NAME = "6115";

	public static String ttyHS1 = "/dev/ttyHS1";
	public static String ttyHS2 = "/dev/ttyHS2";

	private static String mcuPwrEn = "/sys/devices/platform/soc/soc:ruisike_gpio_demo/mcuPwrEn";
	private static String scanRingGpio = "/sys/devices/platform/soc/soc:ruisike_gpio_demo/scanRingGpio";
	private static String scanPowerGpio = "/sys/devices/platform/soc/soc:ruisike_gpio_demo/scanPowerGpio";

	public static String printerPower(){
		return mcuPwrEn;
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
		return ttyHS2;
	}

	/**
	 * The ID card and UHF getters return empty strings, and DeviceUtils.idCardSerial passes that
	 * value through for this SoC.
	 */
	public static String idCardPower(){
		return "";
	}
	public static String idCardSerial(){
		return "";
	}
	public static String uhfPower(){
		return "";
	}
	public static String uhfSerial(){
		return "";
	}
	public static String uhfEnable() {
		return "";
	}
}
