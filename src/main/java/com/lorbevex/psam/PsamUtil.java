package com.lorbevex.psam;

import android.serialport.SerialPort;
import android.util.Log;

import com.lorbevex.rskdevices.DeviceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PsamUtil {
    private static final String TAG = "PsamUtil";
    private static volatile PsamUtil instance;

    private SerialPort mSerialPort;
    private InputStream mInputStream;
    private OutputStream mOutputStream;

    private boolean isDebug = true;
    private int baudRate = 115200;

    private PsamUtil() {
    }

    public static PsamUtil getInstance() {
        if( instance == null) {
            synchronized (PsamUtil.class){
                if( instance == null) {
                    instance = new PsamUtil();
                }
            }
        }
        return instance;
    }

    /**
     * 开启串口
     * @return 0成功，其他值或异常失败
     */
    public int open(){
        try {
            DeviceUtils.setPrinterPower(true);
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            String device = DeviceUtils.printerSerial();
            Log.d(TAG, "Opening serial: " + device + baudRate );
            mSerialPort = SerialPort.newBuilder(device, baudRate).flags(0).build();
            mInputStream = mSerialPort.getInputStream();
            mOutputStream = mSerialPort.getOutputStream();
            return 0;
        } catch (Exception e) {
            Log.e(TAG,"Open serial port fail", e);
            return -1;
        }
    }

    /**
     * 关闭串口
     * @return 0成功，其他值失败
     */
    public int close() {
        if(mSerialPort != null){
            mSerialPort.tryClose();
            mSerialPort = null;
        }
        mInputStream = null;
        mOutputStream = null;

        DeviceUtils.setPrinterPower(false);
        return 0;
    }

    /**
     * 设置是否调试模式
     * @param _debug 是或否
     */
    public void setDebug( boolean _debug ) {
        this.isDebug = _debug;
    }

    //发送数据
    private synchronized int sendData(byte[] buf, int len){
        if(mOutputStream == null) return -1;
        try {
            if(isDebug){
                Log.d(TAG, "Send: " + bytesToHexString(buf, len));
            }
            mOutputStream.write(buf, 0, len);
            mOutputStream.flush();

            return len;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    //读取数据
    private synchronized int readData(byte[] buf, int len){
        if(mInputStream == null) return -1;
        try {
            int available = mInputStream.available();
            if(available>0){
                int minlen = Math.min(available, len);
                int ret = mInputStream.read(buf, 0, minlen);
                if(ret>0 && isDebug){
                    Log.d(TAG, "Read: " + bytesToHexString(buf, ret));
                }
                return ret;
            }
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    private static String bytesToHexString(byte[] src, int length){
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || length <= 0) return "";
        for (int i = 0; i < length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v).toUpperCase();
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv).append(" ");
        }
        return stringBuilder.toString();
    }

    private int readTimeOut(byte[] buf, int len){
        long start = System.currentTimeMillis();
        do{
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            long cur = System.currentTimeMillis();
            if(cur-start > 2000){ //超过2秒
                return 0;
            }
            int ret = readData(buf, len);
            if(ret>0){
                return ret;
            }
        }while (true);
    }

    /**
     * Reset card in slot.
     * @param slot The slot need to reset.
     * @param atr The atr data will write to.
     * @param atrLen The atr buffer size.
     * @return The read ATR data length on success, other failed.
     */
    public int IccReset(int slot, byte[] atr, int atrLen){
        // header followed by slot and a zero length
        byte[] header = {0x1B, 0x23, 0x23, 0x50, 0x53, 0x52, 0x54, (byte)slot, 0x00};
        sendData(header, 9);
        return readTimeOut(atr, atrLen);
    }

    /**
     * Send a command to card.
     * @param cmd The command APDU.
     * @param cmdLen The command length.
     * @param result The result return from card.
     * @param resLen The result buffer size.
     * @return The result length on success, other failed.
     */
    public int IccCommand(int slot, byte[] cmd, int cmdLen, byte[] result, int resLen){
        // header followed by slot and command length
        byte[] header = {0x1B, 0x23, 0x23, 0x50, 0x53, 0x41, 0x4D, 0x00, 0x00};
        header[7] = (byte)slot;
        header[8] = (byte)cmdLen;
        sendData(header, 9);
        sendData(cmd, cmdLen);
        return readTimeOut(result, resLen);
    }

    /**
     * Close the card.
     * @param slot The slot will close.
     * @return The read length on success.
     */
    public int IcClose(int slot, byte[] atr, int atrLen){
        // header followed by slot
        byte[] header = {0x1B, 0x23, 0x23, 0x50, 0x53, 0x43, 0x4C, (byte)slot};
        sendData(header, 8);
        return readTimeOut(atr, atrLen);
    }

    /**
     * RF signal reconnect card.
     * @param atr The atr data from card.
     * @param atrLen The atr buffer size.
     * @return The read length on success.
     */
    public int PiccReset(byte[] atr, int atrLen){
        // header followed by a zero length
        byte[] header = {0x1B, 0x23, 0x23, 0x50, 0x43, 0x52, 0x54, 0x00};
        sendData(header, 8);
        return readTimeOut(atr, atrLen);
    }

    /**
     * RF Send command to card.
     * @param cmd The APD command to send.
     * @param cmdLen The command length.
     * @param result The result buffer.
     * @param resLen The result buffer size.
     * @return The result length on success. other failed.
     */
    public int PiccCommand(byte[] cmd, int cmdLen, byte[] result, int resLen){
        // header followed by command length
        byte[] header = {0x1B, 0x23, 0x23, 0x50, 0x43, 0x4D, 0x44, (byte)cmdLen};
        sendData(header, 8);
        sendData(cmd, cmdLen);
        return readTimeOut(result, resLen);
    }


}
