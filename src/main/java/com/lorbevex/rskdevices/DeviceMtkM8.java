/*
 * Holds paths for the MT67 board family, which DeviceUtils matches by Build.SOC_MODEL for the ID
 * card serial, printer and scanner. The printer power node is the only control path that is not
 * empty.
 */
package com.lorbevex.rskdevices;

import android.os.Build;

public class DeviceMtkM8 {
	public static String SOC_NAME = "MT67";

	//m8系列 所有串口节点都是ttyS1
	public static String ttyHS0 = "/dev/ttyS1";
	public static String ttyHS2 = "/dev/ttyS1";
	public static String ttyHS1 = "/dev/ttyS1";
	public static String ttyHS3 = "";

	private static String mcuPowerGpio = "/sys/devices/platform/ruisike_gpio_demo/psamctrl";
	private static String scanRingGpio = "";
	private static String usbSwGpio = "";
	private static String scanResetGpio = "";
	private static String scanPowerGpio = "";
	private static String IdPwrEnGpio =  "";

	public static String idCardPower(){
		return IdPwrEnGpio;
	}
	public static String idCardSerial(){
		// Both branches give /dev/ttyS1 while the fields keep their values; the R860 test only
		// matters if ttyHS0 or ttyHS2 is reassigned.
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
}
