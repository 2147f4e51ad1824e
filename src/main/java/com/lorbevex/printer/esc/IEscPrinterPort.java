package com.lorbevex.printer.esc;

/**
 * The connection EscPosPrinter writes commands to and reads replies from.
 */
public interface IEscPrinterPort {
    boolean open();

    void close();

    boolean isConnected();

    /** Waits up to timeoutMs for data and returns the count read into buffer, 0 when none came, -1 when not open. */
    int read(byte[] buffer, int len, int timeoutMs);

    void write(byte[] data, int len);

    void clearInputBuffer();
}
