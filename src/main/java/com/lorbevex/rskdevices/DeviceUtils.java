/*
 * Finds, for the running board, the serial device and sysfs control node of the ID card reader,
 * printer, scanner and UHF reader, and switches nodes by writing "1" or "0". Each public method
 * picks a Device* class by Android release and Build.SOC_MODEL or Build.DISPLAY, gets a path from
 * it, then returns the path or passes it to fileWriter. Getters return an empty string and setters
 * return -1 when no board branch matches or the node cannot be written.
 */
package com.lorbevex.rskdevices;

import android.os.Build;
import android.util.Log;

import java.io.FileWriter;

public class DeviceUtils {
    private static final String TAG = "DeviceUtils";
    /**
     * The static block logs this value once, when the class is first loaded.
     */
    private static final String Ver = "20261214";

    static {
        Log.d(TAG, "static initializer Ver: " + Ver);
    }

    /**
     * P8 and K65 display builds match on any release; the SDK test comes before SOC_MODEL because
     * that field exists only from Android 12 (S).
     */
    private static boolean isIdCard7885() {
        return Build.DISPLAY.contains("P8") ||
                Build.DISPLAY.contains("K65") ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && Build.SOC_MODEL.contains(Device7885.SOC_NAME));
    }

    /**
     * Callers test isIdCard7885 first, so a 6225 build whose display holds P8 or K65 is treated as
     * 7885.
     */
    private static boolean isIdCard6225() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                Build.SOC_MODEL.contains(Device6225.SOC_NAME);
    }

    /**
     * This is true for any board isIdCard7885 accepts; a 6225 board qualifies only if Build.MODEL
     * also contains PDAS, RS51 or RS53.
     */
    public static boolean needsIdCardConfig() {
        return isIdCard7885() ||
                (isIdCard6225() && (Build.MODEL.contains("PDAS") || Build.MODEL.contains("RS51") || Build.MODEL.contains("RS53")));
    }



    /**
     * Returns 0 when every chosen node was written and -1 otherwise, and returns -1 with no write
     * when no board matches. On 6225, and on Android 9 builds other than R860, a second node is
     * written after the main one.
     */
    public static int setIdCardPower(boolean isOpen) {
        String path= null, pathSub= null;
        if(isIdCard7885())
            path = Device7885.idCardPower();
        else if(isIdCard6225()){
            // Device6225.uhfPower returns this same node, so powering the card also powers that
            // line for UHF.
            path = Device6225.idCardPower();
            pathSub = Device6225.uhfEnable(); //Slr5300PowerEn
        }
        else if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && Build.SOC_MODEL.contains(Device2290.SOC_NAME) ) {
            path = Device2290.idCardPower();
        }
        else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.P){
            path =  Device450.idCardPower();
            // This matches Device450.idCardSerial, which gives R860 builds ttyMSM0 instead of
            // ttyMSM2.
            if(!Build.DISPLAY.contains("R860")){
                pathSub = Device450.uartChangeGpio;
            }
        }
        else return -1;

        String sValue = isOpen ? "1" : "0";
        boolean flag = fileWriter(path, sValue);
        // A failed power-on stops before the second node is touched; a failed power-off goes on,
        // so the second node is still set to 0.
        if(!flag && isOpen){
            return -1;
        }
        // Example on 6225 power-on: LdoSys3v3PwrEnGpio gets 1, the write to Slr5300PowerEn fails,
        // the first node is reset to 0 and -1 is returned.
        if(pathSub != null && !fileWriter(pathSub, sValue)){
            // switch the main power back off when the secondary node failed
            if(isOpen)
                fileWriter(path, "0");
            return -1;
        }
        // A failed main write reaches this line only when closing, and it still yields -1.
        return flag ? 0 : -1;
    }

    /**
     * This adds MtkM8 and SM6115 on Android 12 and later; that branch falls to the empty string
     * when no SoC name matches, and only Android 9 reaches Device450.
     */
    public static String idCardSerial() {
        if(isIdCard7885())
            return Device7885.idCardSerial();
        else if(isIdCard6225())
            return Device6225.idCardSerial();
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) {
            if(Build.SOC_MODEL.contains(Device2290.SOC_NAME)){
                return Device2290.idCardSerial();
            }
            if( Build.SOC_MODEL.contains(DeviceMtkM8.SOC_NAME)){
                return DeviceMtkM8.idCardSerial();
            }
            if(Build.SOC_MODEL.contains(DeviceSM6115.SOC_NAME)){
                return DeviceSM6115.idCardSerial();
            }
        } else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.P ){
            return Device450.idCardSerial();
        }
        return "";
    }

    /********************* 打印机 *********************************/
    public static int setPrinterPower(boolean isOpen){
        // The chain takes the first SoC name found in SOC_MODEL, so reordering it changes which
        // class answers a model string that contains two names. Returns 0 once the chosen node is
        // written, and -1 when the write fails.
        String path = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if(Build.SOC_MODEL.contains(Device6225.SOC_NAME))
                path = Device6225.printerPower();
            else if(Build.SOC_MODEL.contains(Device2290.SOC_NAME))
                path = Device2290.printerPower();
            else if(Build.SOC_MODEL.contains(Device7885.SOC_NAME))
                path = Device7885.printerPower();
            else if(Build.SOC_MODEL.contains(DeviceMtkM8.SOC_NAME))
                path = DeviceMtkM8.printerPower();
            else if(Build.SOC_MODEL.contains(DeviceSM6115.SOC_NAME))
                path = DeviceSM6115.printerPower();
            else
                return -1;
        }else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.P){
            path = Device450.printerPower();
        }else
            return -1;
        Log.d(TAG, "setPrinterPower: " + path + "  isOpen=" + isOpen);
        return fileWriter(path, isOpen ? "1" : "0") ? 0 : -1;
    }

    /**
     * Uses the same chain as setPrinterPower, and the path is returned, not opened.
     */
    public static String printerSerial(){
        String path;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if(Build.SOC_MODEL.contains(Device6225.SOC_NAME))
                path =  Device6225.printerSerial();
            else if(Build.SOC_MODEL.contains(Device2290.SOC_NAME))
                path = Device2290.printerSerial();
            else if(Build.SOC_MODEL.contains(Device7885.SOC_NAME))
                path = Device7885.printerSerial();
            else if(Build.SOC_MODEL.contains(DeviceMtkM8.SOC_NAME))
                path = DeviceMtkM8.printerSerial();
            else if(Build.SOC_MODEL.contains(DeviceSM6115.SOC_NAME))
                path = DeviceSM6115.printerSerial();
            else
                return "";
        }else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.P){
            path = Device450.printerSerial();
        }else
            return "";
        Log.d(TAG, "printerSerial: " + path);
        return path;
    }


    /********************* 扫描枪/扫描器 *********************************/
    public static int setScannerPower(boolean isOpen){
        // Uses the same chain and return rule as setPrinterPower; on Device450 and DeviceMtkM8 the
        // path handed to fileWriter is an empty string, so they get -1.
        String path;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if(Build.SOC_MODEL.contains(Device6225.SOC_NAME))
                path =  Device6225.scannerPower();
            else if(Build.SOC_MODEL.contains(Device2290.SOC_NAME))
                path = Device2290.scannerPower();
            else if(Build.SOC_MODEL.contains(Device7885.SOC_NAME))
                path = Device7885.scannerPower();
            else if(Build.SOC_MODEL.contains(DeviceMtkM8.SOC_NAME))
                path = DeviceMtkM8.scannerPower();
            else if(Build.SOC_MODEL.contains(DeviceSM6115.SOC_NAME))
                path = DeviceSM6115.scannerPower();
            else
                return -1;
        }else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.P){
            path = Device450.scannerPower();
        }else
            return -1;
        Log.d(TAG, "setScannerPower: " + path + "  isOpen=" + isOpen);
        return fileWriter(path, isOpen ? "1" : "0" ) ? 0 : -1;
    }

    /**
     * On Device450 and DeviceMtkM8 this yields the same device as printerSerial.
     */
    public static String scannerSerial(){
        String path;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if(Build.SOC_MODEL.contains(Device6225.SOC_NAME))
                path = Device6225.scannerSerial();
            else if(Build.SOC_MODEL.contains(Device2290.SOC_NAME))
                path = Device2290.scannerSerial();
            else if(Build.SOC_MODEL.contains(Device7885.SOC_NAME))
                path = Device7885.scannerSerial();
            else if(Build.SOC_MODEL.contains(DeviceMtkM8.SOC_NAME))
                path = DeviceMtkM8.scannerSerial();
            else if(Build.SOC_MODEL.contains(DeviceSM6115.SOC_NAME))
                path = DeviceSM6115.scannerSerial();
            else
                return "";
        }else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.P){
            path = Device450.scannerSerial();
        }else
            return "";
        Log.d(TAG, "scannerSerial: " + path);
        return path;
    }


    /********************* uhf rfid *********************************/
    public static int setUhfPower(boolean isOpen){
        // Only 6225, 2290 and 7885 are recognised from S on, so MtkM8 and SM6115 builds get -1. On
        // 7885 this writes the printer power node.
        String path;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if(Build.SOC_MODEL.contains(Device6225.SOC_NAME))
                path = Device6225.uhfPower();
            else if(Build.SOC_MODEL.contains(Device2290.SOC_NAME))
                path =  Device2290.uhfPower();
            else if(Build.SOC_MODEL.contains(Device7885.SOC_NAME))
                path =  Device7885.uhfPower();
            else
                return -1;
        }else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.P){
            path = Device450.uhfPower();
        }else
            return -1;
        Log.d(TAG, "setUhfPower: " + path + "  isOpen=" + isOpen);
        return fileWriter(path, isOpen ? "1" : "0" ) ? 0 : -1;
    }

    /**
     * The UHF reader shares the ID card's serial device on each board here, except R860 builds on
     * Device450.
     */
    public static String uhfSerial(){

        String path;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if(Build.SOC_MODEL.contains(Device6225.SOC_NAME))
                path = Device6225.uhfSerial();
            else if(Build.SOC_MODEL.contains(Device2290.SOC_NAME))
                path = Device2290.uhfSerial();
            else if(Build.SOC_MODEL.contains(Device7885.SOC_NAME))
                path = Device7885.uhfSerial();
            else
                return "";
        }else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.P){
            path = Device450.uhfSerial();
        }else
            return "";
        Log.d(TAG, "uhfSerial: " + path);
        return path;
    }

    /**
     * Writes the ID card power node on 2290, 7885 and 450; on 6225 it writes Slr5300PowerEn, which
     * setIdCardPower also drives.
     */
    public static int setUhfEnable(boolean isOpen){
        String path;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if(Build.SOC_MODEL.contains(Device6225.SOC_NAME))
                path = Device6225.uhfEnable();
            else if(Build.SOC_MODEL.contains(Device2290.SOC_NAME))
                path = Device2290.uhfEnable();
            else if(Build.SOC_MODEL.contains(Device7885.SOC_NAME))
                path = Device7885.uhfEnable();
            else
                return -1;
        }else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
            path =  Device450.uhfEnable();
        } else
            return -1;
        Log.d(TAG, "setUhfEnable: " + path + "  isOpen=" + isOpen);
        return fileWriter(path, isOpen ? "1": "0") ? 0 : -1;
    }


    /**
     * Opens the node anew on each call and closes it through try-with-resources; any exception is
     * logged with the path and becomes false, so callers never see it.
     */
    private static boolean fileWriter(String filename, String value) {
        try (FileWriter fw = new FileWriter(filename);) {
            fw.write(value);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "写入设备节点失败 " + filename, e);
            return false;
        }
    }
}
