/*
 * Holds the sysfs control nodes under the ruisike_gpio_demo platform device and the /dev/ttyHS
 * serial devices for the 6225 board. DeviceUtils calls these static getters when Build.SOC_MODEL
 * contains SOC_NAME. Several getters share one node, so switching one peripheral can change
 * another.
 */
package com.lorbevex.rskdevices;

public class Device6225 {
	public static String SOC_NAME = "6225";

	/**
	 * These fields are public and not final, so an assignment elsewhere changes what the getters
	 * return.
	 */
	public static String ttyHS0 = "/dev/ttyHS0";
	public static String ttyHS2 = "/dev/ttyHS2";
	public static String ttyHS1 = "/dev/ttyHS1";
	public static String ttyHS3 = "/dev/ttyHS3";

	private static String scanRingGpio = "/sys/devices/platform/soc/soc:ruisike_gpio_demo/scanRingGpio";
	private static String usbSwGpio = "/sys/devices/platform/soc/soc:ruisike_gpio_demo/usbSwGpio";
	private static String scanResetGpio = "/sys/devices/platform/soc/soc:ruisike_gpio_demo/scanResetGpio";
	private static String LdoSys3v3PwrEnGpio = "/sys/devices/platform/soc/soc:ruisike_gpio_demo/LdoSys3v3PwrEnGpio";
	private static String Slr5300PowerEn = "/sys/devices/platform/soc/soc:ruisike_gpio_demo/Slr5300PowerEn";

	private static String IdPwrEnGpio =  "/sys/devices/platform/soc/soc:ruisike_gpio_demo/IdPwrEnGpio";
	private static String scanPowerGpio =  "/sys/devices/platform/soc/soc:ruisike_gpio_demo/scanPowerGpio";
	private static String otgPwrEnGpio =  "/sys/devices/platform/soc/soc:ruisike_gpio_demo/otgPwrEnGpio";

	/**
	 * This node is shared with uhfPower, and DeviceUtils.setIdCardPower writes it together with
	 * Slr5300PowerEn from uhfEnable.
	 */
	public static String idCardPower(){
		return LdoSys3v3PwrEnGpio;
	}
	public static String idCardSerial(){
		return ttyHS2;
	}

	/**
	 * Printer power goes through the node held in IdPwrEnGpio, not through the node the ID card
	 * getter returns.
	 */
	public static String printerPower(){
		return IdPwrEnGpio;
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
		return ttyHS3;
	}

	public static String uhfPower(){
		return LdoSys3v3PwrEnGpio;
	}
	public static String uhfSerial(){
		return ttyHS2;
	}
	public static String uhfEnable() {
		return Slr5300PowerEn;
	}

	// OTG
	public static String otgSwitch() {
		return usbSwGpio;
	}
	public static String otgPwrEnGpio() {
		return otgPwrEnGpio;
	}
}
