/*
 * Configures an ID card reader over a serial port at 115200 baud. setConfg sends a fixed query and
 * turns the 27-byte reply into a SAM identifier string. It then builds a configuration frame from
 * a table entry keyed by that identifier, or from a file record, and checks the reply's status
 * byte. The outcome is kept in static fields that getSamID and saveConfig read later, so
 * saveConfig acts only after a successful setConfg that found a table entry.
 */
package com.lorbevex.idcard;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zkteco.android.util.SerialPort;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Configures an ID card reader over a serial port and keeps the SAM
 * identifier and device code obtained during configuration.
 */
public class RCardConfig {
    private static final String TAG = "RCardConfig";

    /**
     * True only when the last setConfg got a reply whose second-to-last byte was 0x90.
     */
    public static Boolean status = false;
    /**
     * Set only when the identifier matched a table entry; it stays empty on the file fallback,
     * which makes saveConfig skip its broadcast.
     */
    private static String devCode="";
    private static String samId ="";
    /**
     * Action, package and receiver class that saveConfig targets with an explicit broadcast.
     */
    private static String saveaction="android.userconfig.cardInfo";
    private static String savepkg="com.sprd.validationtools";
    private static String saverec="com.sprd.validationtools.ValidationToolsBroadcastReceiver";



    public static String getSamID(){
        return samId;
    }

    /**
     * Reads the SAM identifier and sends the matching reader configuration.
     * Returning true means the response tail contained 0x90.
     */
    public static boolean setConfg(String devicePath){
        SerialPort serialPort = null;
        OutputStream os = null;
        InputStream is = null;
        // Clearing state first means a failed or throwing run leaves no identifier or code from an
        // earlier call.
        status = false;
        samId = "";
        devCode = "";
        try {
            serialPort = new SerialPort(new File(devicePath), 115200);
            os = serialPort.getOutputStream();
            is = serialPort.getInputStream();
            // Null when no 27-byte reply arrives within a second; the method then falls through to
            // return false.
            String sn = getSamID(is, os);

            if (sn != null) {
                samId = sn;
                byte[] response = new byte[20];
                byte[] configBytes= getConfigBytes(sn);

                if(configBytes == null){
                    return false;
                }
                os.write(configBytes);
                os.flush();
                int rcv = readFrame(is, response);

                // For a 12-byte reply this tests response[10]; readFrame returns 0 for anything
                // malformed, so rcv >= 10 also guards the index.
                status = rcv >= 10 && (response[rcv - 2] & 0x0ff) == 0x90;
                return status;
            }
        } catch (Exception e) {
            // Any exception, including failure to open the port, ends in a false result with
            // status still false.
            e.printStackTrace();
        } finally {
            try {
                if (os != null) {
                    os.close();
                }

                if (is != null) {
                    is.close();
                }

            } catch (IOException e) {
                Log.w(TAG, "关闭配置流失败", e);
            } finally {
                // The port is closed in an inner finally, so it is released even if closing a
                // stream throws.
                if (serialPort != null) {
                    serialPort.close();
                }
            }
        }
        return false;
    }

    public static void saveConfig(Context context){
        if(status) {
            if(!devCode.isEmpty()) {
                Intent intent = new Intent();
                // The extra is "11" followed by devCode, so a code "ABC" is sent as "11ABC".
                intent.putExtra("code", "11"+devCode);
                intent.setAction(saveaction);
                intent.setClassName(savepkg, saverec);
                context.sendBroadcast(intent);
            }
        }
    }

    /**
     * Reads the SAM identifier with command {@code AA AA AA 96 69 00 03 12 FF EE}.
     */
    private static String getSamID(InputStream is, OutputStream os) throws
            IOException, InterruptedException {
        byte[] response = new byte[27];
        os.write(convertHex("AAAAAA9669000312FFEE"));
        os.flush();
        int rcv = readFrame(is, response);
        return rcv == 27 ? convetSams(response) : null;
    }

    /**
     * Polls available() every 10 ms for up to one second. It reads exactly the 7 header bytes
     * first, then expects 7 plus the big-endian length in bytes 5 and 6. It returns the frame
     * length, or 0 on timeout, end of stream or an out-of-range length. For example, a length of
     * 00 14 gives 27, the size getSamID requires.
     */
    private static int readFrame(InputStream is, byte[] response) throws IOException, InterruptedException {
        long start = System.nanoTime();
        int expect = 7;
        int offset = 0;
        while (System.nanoTime() - start < 1_000_000_000L) {
            int available = is.available();
            if (available == 0) {
                Thread.sleep(10);
                continue;
            }
            // Capping the read at expect - offset stops it from consuming bytes past the current
            // header or frame.
            int read = is.read(response, offset, Math.min(available, expect - offset));
            if (read <= 0) return 0;
            offset += read;
            if (offset == 7) {
                int payloadLength = ((response[5] & 0xff) << 8) + (response[6] & 0xff);
                expect = 7 + payloadLength;
                // Frames shorter than 10 bytes or larger than the buffer
                // are treated as malformed.
                if (expect < 10 || expect > response.length) return 0;
            }
            if (offset == expect) return expect;
        }
        return 0;
    }

    /**
     * Builds the SAM identifier string from the reader response; the last
     * part is a ten-digit zero-padded serial number.
     */
    static String convetSams(byte[] buffer){
        // Fields are joined without separators: two hex digits of byte 10, byte 12 in unpadded
        // decimal, then bytes 14 to 17 and 18 to 21 as little-endian ints, with the highest index
        // as the most significant byte.
        String result="";
        result += toHex(buffer[10]);//version
        result += String.valueOf(buffer[12]&0xff);//siteId
        result += bytesToInt(buffer[17], buffer[16], buffer[15], buffer[14]);//stationId
        result += String.format(Locale.US, "%010d", bytesToInt(buffer[21], buffer[20], buffer[19], buffer[18]));//sn
        return result;
    }

    static String toHex(byte arg) {
        // Masking avoids sign extension, so byte -1 becomes "ff" rather than "ffffffff".
        String res=Integer.toHexString(arg&0xff);
        if (res.length()==1){
            res="0"+res;
        }
        return res;
    }
    /**
     * The length field here is fixed at 0x13, which matches the frame only when the appended data
     * is 16 bytes, as getDeviceInfoSn returns.
     */
    static byte[] heads={(byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0x96, (byte)0x69, (byte)0x00, (byte)0x13,(byte)0x12, (byte)0xFD};
    private static byte[] mergedata(byte[] data){
        byte[] result=new byte[heads.length+data.length+1];
        System.arraycopy(heads, 0, result, 0, heads.length);
        System.arraycopy(data, 0, result, heads.length, data.length);
        int n = 0;
        // XOR checksum over everything after the preamble
        for (int i = 5; i < result.length-1; i++)
        {
            n ^= (result[i] & 0x0ff);
        }
        // The checksum byte takes the last slot, which the extra element reserved in the
        // allocation.
        result[result.length-1]= (byte) n;

        return result;
    }
    /**
     * Produces two lowercase hex digits per byte; an empty array gives "".
     */
    public static String convertArrayToHex(byte[] bytes) {
        String result = "";
        for (int i = 0; i < bytes.length; i++) {
            String tmp = Integer.toHexString((bytes[i]&0xff));
            if (tmp.length() == 1) {
                result += "0";
            }
            result += tmp;
        }

        return result;
    }

    /**
     * Each character pair becomes one byte, high nibble first, so "9a" becomes 0x9A. Null input
     * returns null, and an odd-length string throws when reading the missing second digit.
     */
    public static byte[] convertHex(String str) {
        byte[] byteArray=null ;
        if (str != null) {

            byteArray = new byte[str.length() / 2];
             for(int k=0; k<str.length(); k=k+2) {
                 byteArray[k / 2] = (byte) ((Character.digit(str.charAt(k), 16) << 4) + Character.digit(str.charAt(k + 1), 16));
             }
        }

        return byteArray;
    }
    private static byte[] getConfigBytes(String sn) {
        // Identifiers shorter than 22 characters skip the table and go straight to the file
        // fallback.
        String selectData = sn.length() < 22 ? null:IDKeys.configs.get(sn.substring(0, 22));

        if(selectData!=null){
            devCode = selectData;
            return mergedata(convertHex(selectData));
        }else {
            // The fallback leaves devCode empty, so a later saveConfig sends nothing.
            byte[] deviceInfoSn = getDeviceInfoSn();
            if(deviceInfoSn!=null){
                return mergedata(deviceInfoSn);
            }
        }
        return null;
    }
    /**
     * Reads a 32-hex-character card info record from the device info file.
     * Returns null when the file is missing or has no valid record.
     */
    public static byte[] getDeviceInfoSn() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/sdcard/Download/.deviceinfo"))) {
            String line;
            // The first cardInfo= part with exactly 32 hex digits wins, and later lines are not
            // read.
            while ((line = reader.readLine()) != null) {
                for (String part : line.split(";")) {
                    if (part.startsWith("cardInfo=")) {
                        String devicesn = part.substring(9).trim();
                        if (devicesn.matches("[0-9a-fA-F]{32}")) {
                            return convertHex(devicesn);
                        }
                    }
                }
            }
        } catch (IOException | SecurityException e) {
            Log.w(TAG, "无法读取设备配置");
        }
        return null;
    }

    public static int bytesToInt(byte networkbyte1, byte networkbyte2, byte networkbyte3,
                                 byte networkbyte4) {
        // The first argument is the most significant byte, so 00 00 01 02 gives 258; a set top bit
        // yields a negative int.
        return ((networkbyte1 & 0xFF) << 24) | ((networkbyte2 & 0xFF) << 16) | ((networkbyte3 & 0xFF) << 8) | ((networkbyte4 & 0xFF) << 0);
    }

}
