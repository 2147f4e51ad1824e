/*
 * Drives a serial-attached module through framed request/reply commands, grouped by class bytes
 * into system, contact (icc) and contactless (picc) operations. open switches power on through
 * DeviceUtils, opens the port at 115200 and discards stale input. Each public command then builds
 * its payload and hands it to commanSendGet, which frames it, writes it, and parses the reply into
 * the caller's buffers. A lazily created singleton holds the one port and its streams, and every
 * command shares them. Commands return -1 until open or reopenSerialOnly has succeeded, and again
 * after close.
 */
package com.lorbevex.psam;

import android.serialport.SerialPort;
import android.util.Log;

import com.lorbevex.rskdevices.DeviceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Zg690Util {
    private static final String TAG = "Zg690Util";
    /**
     * START_BYTE_TIMEOUT limits only the hunt for the reply's start byte. Each later readBytes
     * step gets its own TIMEOUT_DEFAULT, so a whole reply can take several seconds.
     */
    private static final int START_BYTE_TIMEOUT = 1000;
    private static final int TIMEOUT_DEFAULT = 2000;
    /**
     * The reply length field counts the status byte plus data, so valid values run from 1 to this
     * bound.
     */
    private static final int MAX_PAYLOAD_LEN = 2048;
    private static final int POWER_OFF_RESET_DELAY_MS = 500;
    private static final int POWER_ON_READY_DELAY_MS = 1000;

    /**
     * Class bytes sit second in every frame. CM_START opens frames in both directions, and a zero
     * status byte in a reply means success.
     */
    private static final byte CM_SYS = 0x00;
    private static final byte CM_START = 0x02;
    private static final byte CM_IC = 0x03;
    private static final byte CM_PIC = 0x05;
    private static final byte ERR_SUCCESS = 0x00;

    private static volatile Zg690Util instance = null;
    private SerialPort mSerialPort;
    private InputStream mInputStream;
    private OutputStream mOutputStream;
    /**
     * Starts true, so hex dumps of every frame and wait state are logged until setDebug(false) is
     * called.
     */
    private boolean isDebug = true;

    private Zg690Util() {

    }

    /**
     * All callers get the same object, so they share one serial port and its open or closed state.
     */
    public static Zg690Util getInstance() {
        if (instance == null) {
            synchronized (Zg690Util.class) {
                if (instance == null) {
                    instance = new Zg690Util();
                }
            }
        }
        return instance;
    }

    //调试模式
    public void setDebug(boolean debug) {
        isDebug = debug;
    }

    //打开设备
    public synchronized int open() {
        try {
            close();
            try {
                Thread.sleep(POWER_OFF_RESET_DELAY_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            DeviceUtils.setPrinterPower(true);
            try {
                Thread.sleep(POWER_ON_READY_DELAY_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            String device = DeviceUtils.printerSerial();
            int baudrate = 115200;
            Log.d(TAG, "Open: " + device + " : " + baudrate);
            // With no device path there is nothing to open, so power is switched off again before
            // returning -1.
            if (device == null || device.isEmpty()) {
                close();
                return -1;
            }
            mSerialPort = SerialPort.newBuilder(device, baudrate)
                    .flags(0)
                    .build();
            mInputStream = mSerialPort.getInputStream();
            mOutputStream = mSerialPort.getOutputStream();
            // Bytes the module emitted while powering up are discarded so the first command does
            // not take them as its reply.
            drainInput();
            return 0;
        } catch (Exception e) {
            Log.e(TAG, "Open failed", e);
            try {
                close();
            } catch (Exception e2) {
                // Ignore
            }
            return -1;
        }
    }

    /**
     * Reopens only the port, leaving power untouched, with a 100 ms gap between close and open.
     * Returns openSerialOnly's 0 or -1, and -1 if opening throws.
     */
    public synchronized int reopenSerialOnly() {
        try {
            closeSerialOnly();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return openSerialOnly();
        } catch (Exception e) {
            Log.e(TAG, "Reopen serial only failed", e);
            closeSerialOnly();
            return -1;
        }
    }

    /**
     * Exceptions from the port builder propagate to reopenSerialOnly, which closes the port and
     * reports -1.
     */
    private int openSerialOnly() throws Exception {
        String device = DeviceUtils.printerSerial();
        int baudrate = 115200;
        Log.d(TAG, "OpenSerialOnly: " + device + " : " + baudrate);
        if (device == null || device.isEmpty()) {
            closeSerialOnly();
            return -1;
        }
        mSerialPort = SerialPort.newBuilder(device, baudrate)
                .flags(0)
                .build();
        mInputStream = mSerialPort.getInputStream();
        mOutputStream = mSerialPort.getOutputStream();
        drainInput();
        return 0;
    }

    /**
     * Nulling the streams makes commanSendGet refuse with -1 until a port is opened again.
     */
    private void closeSerialOnly() {
        if (mSerialPort != null) {
            mSerialPort.tryClose();
            mSerialPort = null;
        }
        mInputStream = null;
        mOutputStream = null;
    }

    /**
     * Discards whatever is already buffered without blocking, since it reads only while
     * available() is positive. It stops once 4096 bytes have been thrown away, so the final total
     * can exceed that by up to one 256-byte chunk. IO errors are logged and swallowed.
     */
    private void drainInput() {
        if (mInputStream == null) {
            return;
        }
        try {
            byte[] discard = new byte[256];
            int total = 0;
            StringBuilder hex = isDebug ? new StringBuilder() : null;
            while (mInputStream.available() > 0 && total < 4096) {
                int toRead = Math.min(mInputStream.available(), discard.length);
                int len = mInputStream.read(discard, 0, toRead);
                if (len <= 0) {
                    break;
                }
                total += len;
                if (hex != null) {
                    if (hex.length() > 0) {
                        hex.append(' ');
                    }
                    hex.append(bytesToHexString(discard, len));
                }
            }
            if (total > 0 && isDebug) {
                Log.d(TAG, "DrainInput: " + total + " bytes: " + hex);
            }
        } catch (IOException e) {
            Log.e(TAG, "DrainInput failed", e);
        }
    }

    /**
     * The offset lets readBytes log just the slice that arrived in the latest read, not the whole
     * buffer.
     */
    private void logRawRx(String phase, byte[] data, int len, int offset) {
        if (!isDebug || len <= 0) {
            return;
        }
        Log.d(TAG, "RAW_RX[" + phase + "] len=" + len + " hex=" + bytesToHexString(data, len, offset));
    }

    /**
     * Callers call this at most once per 200 ms while waiting, so idle polling every 10 ms does
     * not flood the log.
     */
    private void logRxWait(String phase, long startTime, int available) {
        if (!isDebug) {
            return;
        }
        long elapsed = System.currentTimeMillis() - startTime;
        Log.d(TAG, "RX_WAIT[" + phase + "] elapsed=" + elapsed + "ms available=" + available);
    }

    //关闭串口并下电
    public synchronized int close() {
        closeSerialOnly();
        DeviceUtils.setPrinterPower(false);
        return 0;
    }


    //计算异或校验码
    private byte calcEDC(byte[] buf, int len) {
        byte edc = 0;
        for (int i = 0; i < len; i++) {
            edc = (byte) (edc ^ buf[i]);
        }
        return edc;
    }

    //组包发送并读取应答
    private synchronized int commanSendGet(byte cls, byte cmd, byte[] send, int sendLen, byte[] recv, int[] recvLen) {
        if (mOutputStream == null || mInputStream == null) {
            return -1;
        }
        // Rejects a negative length, a positive length with no buffer, or a length larger than the
        // buffer.
        if (sendLen < 0 || (sendLen > 0 && send == null) || (send != null && sendLen > send.length)) {
            return -9;
        }
        // Cleared up front so every failure path leaves the caller's count at 0.
        if (recvLen != null && recvLen.length > 0) {
            recvLen[0] = 0;
        }
        // Stale bytes, such as a late reply to an earlier command, are dropped so they cannot be
        // parsed as this reply.
        drainInput();
        //1 组包
        byte[] buf = new byte[1 + 4 + sendLen + 1];
        int idx = 0;
        buf[idx++] = CM_START;
        buf[idx++] = cls;
        buf[idx++] = cmd;
        // The payload length is sent big-endian, so 1 becomes 00 01.
        buf[idx++] = (byte) ((sendLen >> 8) & 0xFF);
        buf[idx++] = (byte) (sendLen & 0xFF);
        if (sendLen > 0 && send != null) {
            System.arraycopy(send, 0, buf, idx, sendLen);
            idx += sendLen;
        }
        //2 计算校验值
        byte[] edcBuf = new byte[idx - 1];
        System.arraycopy(buf, 1, edcBuf, 0, edcBuf.length);
        buf[idx] = calcEDC(edcBuf, edcBuf.length);
        //3 发送数据
        try {
            if (isDebug) {
                Log.d(TAG, "Send: " + bytesToHexString(buf, buf.length));
            }
            mOutputStream.write(buf);
            mOutputStream.flush();
        } catch (IOException e) {
            Log.e(TAG, "Send failed", e);
            return -2;
        }

        //4 读取数据
        try {
            // A fixed 100 ms pause before polling for the reply; an interrupt here is ignored.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            // Ignore
        }
        try {
            byte[] data = new byte[1];
            int len = 0;
            long startTime = System.currentTimeMillis();
            long lastWaitLogTime = 0;
            // Reads one byte at a time and skips anything that is not the start byte, so noise
            // before the reply is tolerated.
            while (System.currentTimeMillis() - startTime <= START_BYTE_TIMEOUT) {
                int avail = mInputStream.available();
                if (avail > 0) {
                    len = mInputStream.read(data, 0, 1);
                } else {
                    long now = System.currentTimeMillis();
                    if (now - lastWaitLogTime >= 200) {
                        logRxWait("sync-start", startTime, avail);
                        lastWaitLogTime = now;
                    }
                    Thread.sleep(10);
                    continue;
                }
                if (len <= 0) {
                    continue;
                }
                logRawRx("sync-start", data, len, 0);
                if (data[0] != CM_START) {
                    continue;
                }
                byte[] tmpBuf = new byte[4];
                if (readBytes(tmpBuf, tmpBuf.length, TIMEOUT_DEFAULT) != 0) {
                    Log.e(TAG, "Read header timeout");
                    return -3;
                }
                byte[] resp = new byte[1 + tmpBuf.length];
                resp[0] = CM_START;
                System.arraycopy(tmpBuf, 0, resp, 1, tmpBuf.length);
                // The reply must echo the request's cls and cmd; otherwise the rest is drained and
                // -4 is returned.
                if (resp[1] != cls || resp[2] != cmd) {
                    Log.e(TAG, "Unexpected response header: " + bytesToHexString(resp, resp.length));
                    drainInput();
                    return -4;
                }

                // Length 00 09 means one status byte followed by 8 data bytes.
                int dataLen = ((resp[3] & 0xFF) << 8) | (resp[4] & 0xFF);
                if (dataLen < 1 || dataLen > MAX_PAYLOAD_LEN) {
                    Log.e(TAG, "Invalid payload length: " + dataLen);
                    drainInput();
                    return -4;
                }
                byte[] statusBuf = new byte[1];
                if (readBytes(statusBuf, statusBuf.length, TIMEOUT_DEFAULT) != 0) {
                    return -5;
                }
                byte status = statusBuf[0];
                int dataPayloadLen = dataLen - 1;
                if (dataPayloadLen < 0) {
                    dataPayloadLen = 0;
                }
                byte[] respData = null;
                if (dataPayloadLen > 0) {
                    respData = new byte[dataPayloadLen];
                    if (readBytes(respData, respData.length, TIMEOUT_DEFAULT) != 0) {
                        return -6;
                    }
                }
                byte[] edcRead = new byte[1];
                if (readBytes(edcRead, edcRead.length, TIMEOUT_DEFAULT) != 0) {
                    return -7;
                }
                // The reply check covers cls, cmd, both length bytes, status and data, the same
                // span as the request.
                int edcBufLen = tmpBuf.length + 1 + (respData != null ? respData.length : 0);
                byte[] edcBuf2 = new byte[edcBufLen];
                System.arraycopy(resp, 1, edcBuf2, 0, tmpBuf.length);
                edcBuf2[tmpBuf.length] = status;
                if (respData != null && respData.length > 0) {
                    System.arraycopy(respData, 0, edcBuf2, tmpBuf.length + 1, respData.length);
                }
                byte edc = calcEDC(edcBuf2, edcBuf2.length);
                if (edc != edcRead[0]) {
                    Log.e(TAG, "EDC mismatch expected=" + bytesToHexString(new byte[]{edc}, 1) + " actual=" + bytesToHexString(edcRead, 1));
                    drainInput();
                    return -4;
                }

                // Data is kept only on success, cut to recv.length, and recvLen receives the count
                // actually copied. A nonzero status discards the data and is returned unsigned,
                // with its text from Zg690Codes.desc.
                if (status == ERR_SUCCESS) {
                    if (recv != null && respData != null) {
                        if (recvLen != null && recvLen.length > 0) {
                            recvLen[0] = Math.min(respData.length, recv.length);
                            System.arraycopy(respData, 0, recv, 0, recvLen[0]);
                        } else {
                            System.arraycopy(respData, 0, recv, 0, Math.min(respData.length, recv.length));
                        }
                    } else if (recvLen != null && recvLen.length > 0) {
                        recvLen[0] = 0;
                    }
                    return 0;
                } else {
                    int statusVal = status & 0xFF;
                    Log.e(TAG, "ST=0x" + Integer.toHexString(statusVal).toUpperCase() +
                            " " + Zg690Codes.desc(statusVal));
                    return statusVal;
                }
            }
            Log.e(TAG, "Read header timeout (no start byte)");
            return -3;
        } catch (Exception e) {
            Log.e(TAG, "Receive failed", e);
            return -8;
        }
    }

    /**
     * Polls every 10 ms and keeps reading until exactly expectedLen bytes have arrived, asking
     * each read only for the bytes still missing. Returns 0, or -1 on timeout or exception. The
     * timeout is checked only between reads.
     */
    private int readBytes(byte[] buffer, int expectedLen, int timeoutMs) {
        int readCount = 0;
        long startTime = System.currentTimeMillis();
        long lastWaitLogTime = 0;
        try {
            while (readCount < expectedLen) {
                if (System.currentTimeMillis() - startTime > timeoutMs) {
                    return -1;
                }
                int avail = mInputStream.available();
                if (avail <= 0) {
                    long now = System.currentTimeMillis();
                    if (now - lastWaitLogTime >= 200) {
                        logRxWait("read-bytes " + readCount + "/" + expectedLen, startTime, avail);
                        lastWaitLogTime = now;
                    }
                    Thread.sleep(10);
                    continue;
                }
                int len = mInputStream.read(buffer, readCount, expectedLen - readCount);
                if (len > 0) {
                    logRawRx("read-bytes " + readCount + "/" + expectedLen, buffer, len, readCount);
                    readCount += len;
                }
            }
            return 0;
        } catch (Exception e) {
            Log.e(TAG, "readBytes failed readCount=" + readCount + " needed=" + expectedLen, e);
            return -1;
        }
    }

    private static String bytesToHexString(byte[] src, int len) {
        return bytesToHexString(src, len, 0);
    }

    /**
     * Gives two uppercase hex digits per byte, each followed by a space, starting at offset: 02
     * and AB give "02 AB ". offset+len must lie within src.
     */
    private static String bytesToHexString(byte[] src, int len, int offset) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src != null && len > 0) {
            for (int i = 0; i < len; i++) {
                int v = src[offset + i] & 0xFF;
                String hv = Integer.toHexString(v).toUpperCase();
                if (hv.length() < 2) {
                    stringBuilder.append(0);
                }
                stringBuilder.append(hv).append(" ");
            }
            return stringBuilder.toString();
        } else {
            return "";
        }
    }

    //获取版本号
    public int getVersion(byte[] ver, int[] verLen) {
        return commanSendGet(CM_SYS, Zg690Codes.SYS_VERSION, null, 0, ver, verLen);
    }

    //蜂鸣提示音
    public int beep(byte mode) {
        byte[] send = new byte[1];
        send[0] = mode;
        return commanSendGet(CM_SYS, Zg690Codes.SYS_BEEP, send, 1, null, null);
    }

    //检测IC卡
    public int iccDetect(int index) {
        byte[] send = new byte[1];
        send[0] = (byte) index;
        return commanSendGet(CM_IC, Zg690Codes.IC_DETECT, send, 1, null, null);
    }

    //IC卡复位
    public int iccReset(int index, byte voltage, byte[] atr, int[] atrLen) {
        byte[] send = new byte[2];
        int idx = 0;
        send[idx++] = (byte) index;
        send[idx++] = voltage;
        byte[] respBuf = new byte[1 + 255];
        int[] respLen = new int[1];
        int ret = commanSendGet(CM_IC, Zg690Codes.IC_RESET, send, send.length, respBuf, respLen);
        if (ret == 0 && respLen[0] > 0) {
            int atrActualLen = respBuf[0] & 0xFF;
            if (atr != null && atrActualLen > 0) {
                int copyLen = Math.min(atrActualLen, atr.length);
                if (respLen[0] >= copyLen + 1) {
                    System.arraycopy(respBuf, 1, atr, 0, copyLen);
                }
                if (atrLen != null && atrLen.length > 0) {
                    atrLen[0] = copyLen;
                }
            }
        }
        return ret;
    }

    //IC卡下电
    public int iccClose(int index) {
        byte[] send = new byte[1];
        send[0] = (byte) index;
        return commanSendGet(CM_IC, Zg690Codes.IC_CLOSE, send, 1, null, null);
    }

    //接触式CPU卡指令
    public int iccCommand(int index, byte[] cmd, int cmdLen, byte[] respApdu, int[] resLen) {
        byte[] send = new byte[cmdLen + 1];
        send[0] = (byte) index;
        System.arraycopy(cmd, 0, send, 1, cmdLen);
        return commanSendGet(CM_IC, Zg690Codes.IC_COMMAND, send, cmdLen + 1, respApdu, resLen);
    }

    //射频开启
    public int piccOpen() {
        return commanSendGet(CM_PIC, Zg690Codes.PIC_OPEN, null, 0, null, null);
    }

    //射频关闭
    public int piccClose() {
        return commanSendGet(CM_PIC, Zg690Codes.PIC_CLOSE, null, 0, null, null);
    }

    //寻卡
    public int piccCheck(byte mode, byte[] cardType, byte[] uid, int[] uidLen) {
        byte[] send = new byte[1];
        send[0] = mode;
        byte[] recv = new byte[64];
        int[] recvLen = new int[1];
        int ret = commanSendGet(CM_PIC, Zg690Codes.PIC_CHECK, send, send.length, recv, recvLen);
        if (ret == 0 && recvLen[0] >= 2) {
            if (cardType != null && cardType.length > 0) {
                cardType[0] = recv[0];
            }
            int idLen = recv[1] & 0xFF;
            if (uid != null && idLen > 0) {
                int uidCopy = Math.min(idLen, uid.length);
                if (recvLen[0] >= uidCopy + 2) {
                    System.arraycopy(recv, 2, uid, 0, uidCopy);
                }
                if (uidLen != null && uidLen.length > 0) {
                    uidLen[0] = uidCopy;
                }
            }
        }
        return ret;
    }

    //激活卡（复位）
    public int piccReset(byte[] atr, int[] atrLen) {
        byte[] recv = new byte[64];
        int[] recvLen = new int[1];
        int ret = commanSendGet(CM_PIC, Zg690Codes.PIC_RESET, null, 0, recv, recvLen);
        if (ret == 0 && recvLen[0] > 0) {
            int atrActual = (recv[0] & 0xFF) - 1;
            if (atrActual > 0) {
                int atrCopy = Math.min(atrActual, atr.length);
                if (recvLen[0] >= atrCopy + 1) {
                    System.arraycopy(recv, 1, atr, 0, atrCopy);
                }
                if (atrLen != null && atrLen.length > 0) {
                    atrLen[0] = atrCopy;
                }
            } else if (atrLen != null && atrLen.length > 0) {
                atrLen[0] = 0;
            }
        }
        return ret;
    }

    //射频指令
    public int piccCommand(byte[] cmd, int cmdLen, byte[] resApdu, int[] resLen) {
        return commanSendGet(CM_PIC, Zg690Codes.PIC_COMMAND, cmd, cmdLen, resApdu, resLen);
    }

    //关闭卡片
    public int piccRemove() {
        return commanSendGet(CM_PIC, Zg690Codes.PIC_REMOVE, null, 0, null, null);
    }

    //PICC_Halt
    public int piccHalt() {
        return commanSendGet(CM_PIC, Zg690Codes.PIC_HALT, null, 0, null, null);
    }

    //M1密钥认证
    public int piccM1Authority(byte type, byte block, byte[] uid, byte[] pwd, int pwdLen) {
        byte[] send = new byte[2 + 6 + pwdLen];
        int idx = 0;
        send[idx++] = type;
        send[idx++] = block;
        if (uid != null) {
            System.arraycopy(uid, 0, send, idx, Math.min(6, uid.length));
        }
        idx += 6;
        if (pwd != null) {
            System.arraycopy(pwd, 0, send, idx, Math.min(pwdLen, pwd.length));
        }
        return commanSendGet(CM_PIC, Zg690Codes.PIC_M1_AUTH, send, send.length, null, null);
    }

    //M1块读取
    public int piccM1ReadBlock(byte block, byte[] data, int[] dataLen) {
        byte[] send = new byte[1];
        send[0] = block;
        return commanSendGet(CM_PIC, Zg690Codes.PIC_M1_READ, send, 1, data, dataLen);
    }

    //M1块写入
    public int piccM1WriteBlock(byte block, byte[] data, int dataLen) {
        byte[] send = new byte[1 + dataLen];
        send[0] = block;
        if (data != null) {
            System.arraycopy(data, 0, send, 1, dataLen);
        }
        return commanSendGet(CM_PIC, Zg690Codes.PIC_M1_WRITE, send, send.length, null, null);
    }

    //M1功能
    public int piccM1Operate(byte type, byte block, byte[] dstBlock, byte op) {
        byte[] send = new byte[2 + 4 + 1];
        int idx = 0;
        send[idx++] = type;
        send[idx++] = block;
        if (dstBlock != null) {
            System.arraycopy(dstBlock, 0, send, idx, Math.min(4, dstBlock.length));
        }
        idx += 4;
        send[idx++] = op;
        return commanSendGet(CM_PIC, Zg690Codes.PIC_M1_VALUE, send, send.length, null, null);
    }
}
