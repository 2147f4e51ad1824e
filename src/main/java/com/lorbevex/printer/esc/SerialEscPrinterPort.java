/*
 * Connects the printer over the serial device path DeviceUtils gives for the board, and switches
 * printer power along with the port: open powers on before opening, and close always powers off.
 * open and close are synchronized and swap the shared port and stream fields. read and write work
 * on a local copy of a stream field and give up when it is null. clearInputBuffer reuses read with
 * a zero timeout to drop pending bytes.
 */
package com.lorbevex.printer.esc;

import android.util.Log;

import com.lorbevex.rskdevices.DeviceUtils;
import com.zkteco.android.util.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The printer on the board's printer serial device at 115200 baud; open powers it on and close
 * powers it off.
 */
public class SerialEscPrinterPort implements IEscPrinterPort {
    private static final String TAG = "SerialEscPrinterPort";

    private SerialPort serialPort;
    private InputStream input;
    private OutputStream output;

    @Override
    public synchronized boolean open() {
        if (serialPort != null) return true;
        String path = DeviceUtils.printerSerial();
        // An empty path means the board has no printer serial, so power is never switched on.
        if (path.isEmpty()) return false;
        DeviceUtils.setPrinterPower(true);
        try {
            serialPort = new SerialPort(new File(path), 115200);
            input = serialPort.getInputStream();
            output = serialPort.getOutputStream();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "open " + path, e);
            // Clears any half-set fields and switches power back off.
            close();
            return false;
        }
    }

    @Override
    public synchronized void close() {
        if (serialPort != null) {
            serialPort.close();
            serialPort = null;
        }
        input = null;
        output = null;
        DeviceUtils.setPrinterPower(false);
    }

    @Override
    public boolean isConnected() {
        return serialPort != null;
    }

    @Override
    public int read(byte[] buffer, int len, int timeoutMs) {
        // Copied once so that a close on another thread, which nulls the field, cannot change the
        // stream midway through this call.
        InputStream in = input;
        if (in == null) return -1;
        long start = System.currentTimeMillis();
        try {
            while (in.available() == 0) {
                // With a zero timeout this returns 0 on the first pass whenever nothing is
                // waiting.
                if (System.currentTimeMillis() - start >= timeoutMs) return 0;
                Thread.sleep(5);
            }
            // Capping the read at available() keeps it from blocking on bytes that are not there.
            return in.read(buffer, 0, Math.min(len, in.available()));
        } catch (IOException | InterruptedException e) {
            Log.e(TAG, "read", e);
            return -1;
        }
    }

    @Override
    public void write(byte[] data, int len) {
        OutputStream out = output;
        if (out == null) return;
        try {
            out.write(data, 0, len);
            out.flush();
        } catch (IOException e) {
            Log.e(TAG, "write", e);
        }
    }

    @Override
    public void clearInputBuffer() {
        byte[] discard = new byte[256];
        // The loop ends on 0 (nothing waiting) or -1 (closed or failed).
        while (read(discard, discard.length, 0) > 0) {
        }
    }
}
