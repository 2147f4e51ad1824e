/*
 * Drives an ESC/POS printer through a replaceable port, sending every write and reply read through
 * one single-threaded executor so commands and their responses never interleave. Fire-and-forget
 * methods queue byte commands, while query and bill-print methods block the caller in
 * submitAndWait until the worker returns a result. Every write passes through sendInternal, which
 * splits data into chunks and, when flow control is on, checks for XOFF before each chunk and
 * waits for XON. Bill printing wraps the job in a header and end marker, then polls the port for a
 * confirmation frame and maps it to a result code.
 */
package com.lorbevex.printer.esc;

import android.graphics.Bitmap;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class EscPosPrinter {
    private static final String TAG = "EscPosPrinter";

    private static final byte XOFF = 0x13;
    private static final byte XON = 0x11;
    private static final int STRING_QUERY_PRE_READ_DELAY_MS = 100;

    /**
     * Volatile so the double-checked locking in getInstance never publishes a partly built printer
     * to another thread.
     */
    private static volatile EscPosPrinter instance;

    /**
     * Fills the given list with command byte arrays and returns the job id that goes into the job
     * header and is expected back in the reply.
     */
    public interface BillJobBuilder {
        int build(List<byte[]> commands);
    }

    /**
     * Code 0 is success, -1 means no builder or no data, -2 a build failure or no reply before the
     * timeout, -3 paper out, and -4 a reply that matched no known frame.
     */
    public static final class BillPrintResult {
        public final int code;
        public final int id;
        public final String message;
        public final byte[] rawResponse;

        public BillPrintResult(int code, int id, String message, byte[] rawResponse) {
            this.code = code;
            this.id = id;
            this.message = message;
            this.rawResponse = rawResponse;
        }

        public boolean isSuccess() {
            return code == 0;
        }

        public static BillPrintResult error(int code, int id, String message, byte[] rawResponse) {
            return new BillPrintResult(code, id, message, rawResponse);
        }
    }

    /**
     * queryFailed is set when fewer than three reply bytes arrived; the other two flags are then
     * false and carry no information.
     */
    public static final class PrinterStatusResult {
        public final boolean paperOut;
        public final boolean overheat;
        public final boolean queryFailed;

        private PrinterStatusResult(boolean paperOut, boolean overheat, boolean queryFailed) {
            this.paperOut = paperOut;
            this.overheat = overheat;
            this.queryFailed = queryFailed;
        }

        public boolean isReady() {
            return !queryFailed && !paperOut && !overheat;
        }
    }

    /**
     * One thread with an unbounded queue, so tasks run strictly in submission order and no two
     * tasks use the port at the same time.
     */
    private final ThreadPoolExecutor worker;
    private final AtomicBoolean flowControlEnabled = new AtomicBoolean(true); // 发送时是否启用流控查询（在发送前检查XOFF并等待XON）。
    private final AtomicBoolean writing = new AtomicBoolean(false);

    private volatile boolean abortOnXoffTimeout = true; // 等待XON超时后是否中止当前任务并清空队列。
    /**
     * Captured by the thread factory so submitAndWait can tell when it is already running on the
     * worker.
     */
    private volatile Thread workerThread;
    private IEscPrinterPort port;
    private int chunkSize = 128; // 写入分片大小（字节）。
    private int interChunkDelayMs = 8; // 分片之间的延迟时间（毫秒）
    private int flowControlTimeoutMs = 4000; // 流控等待XON恢复的超时时间（毫秒）。
    private int readTimeoutMs = 50; // 读取数据的超时时间（毫秒）。
    private Charset defaultCharset = Charset.forName("GBK");
    private boolean flowControlLogEnabled = true; // 是否输出流控相关日志（XOFF/XON等待等）

    private EscPosPrinter(IEscPrinterPort port) {
        this.port = port != null ? port : new SerialEscPrinterPort();
        this.worker = new ThreadPoolExecutor(
                1,
                1,
                0L,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(),
                r -> {
                    workerThread = new Thread(r, TAG);
                    return workerThread;
                }
        );
    }

    /**
     * The unsynchronized read skips the lock once the instance exists, and the second check inside
     * the lock stops two racing callers from each building a printer.
     */
    public static EscPosPrinter getInstance() {
        if (instance == null) {
            synchronized (EscPosPrinter.class) {
                if (instance == null) {
                    instance = new EscPosPrinter(new SerialEscPrinterPort());
                }
            }
        }
        return instance;
    }

    public void setFlowControlEnabled(boolean enabled) {
        flowControlEnabled.set(enabled);
    }

    /**
     * Zero or negative values are ignored and the previous size is kept; the other numeric setters
     * below likewise ignore out-of-range values.
     */
    public void setChunkSize(int chunkSize) {
        if (chunkSize > 0) {
            this.chunkSize = chunkSize;
        }
    }

    public void setInterChunkDelayMs(int interChunkDelayMs) {
        if (interChunkDelayMs >= 0) {
            this.interChunkDelayMs = interChunkDelayMs;
        }
    }

    public void setFlowControlTimeoutMs(int flowControlTimeoutMs) {
        if (flowControlTimeoutMs > 0) {
            this.flowControlTimeoutMs = flowControlTimeoutMs;
        }
    }

    public void setReadTimeoutMs(int readTimeoutMs) {
        if (readTimeoutMs >= 0) {
            this.readTimeoutMs = readTimeoutMs;
        }
    }

    public void setDefaultCharset(Charset defaultCharset) {
        if (defaultCharset != null) {
            this.defaultCharset = defaultCharset;
        }
    }

    public void setFlowControlLogEnabled(boolean flowControlLogEnabled) {
        this.flowControlLogEnabled = flowControlLogEnabled;
    }

    public void setAbortOnXoffTimeout(boolean abortOnXoffTimeout) {
        this.abortOnXoffTimeout = abortOnXoffTimeout;
    }

    public void setPaperOutClear(boolean cleanPaperOutStatus) {
        send(EscPosCommands.paperOutClear(cleanPaperOutStatus));
    }

    /**
     * A null builder gives -1 and an exception from build gives -2 with id 0, both without
     * touching the port.
     */
    public BillPrintResult billPrint(BillJobBuilder builder, int timeoutMs) {
        if (builder == null) {
            return BillPrintResult.error(-1, 0, "IPrinterCall isNull", null);
        }
        List<byte[]> commands = new ArrayList<>();
        int id;
        try {
            id = builder.build(commands);
        } catch (Exception e) {
            return BillPrintResult.error(-2, 0, "build failed: " + e.getMessage(), null);
        }
        return billPrint(commands, id, timeoutMs);
    }

    /**
     * Blocks until the worker has sent the job and waited up to timeoutMs for the reply; if
     * submitAndWait yields null (interrupt or exception), null is returned.
     */
    public BillPrintResult billPrint(List<byte[]> printData, int id, int timeoutMs) {
        if (printData == null || printData.isEmpty()) {
            return BillPrintResult.error(-1, id, "无打印数据", null);
        }
        return submitAndWait(() -> billPrintInternal(printData, id, timeoutMs));
    }

    public boolean open() {
        return port.open();
    }

    public void close() {
        port.close();
    }

    public boolean isConnected() {
        return port.isConnected();
    }

    /**
     * Closes the old port before installing the new one; an exception from closing is swallowed so
     * the swap still happens. Passing the current port or null does nothing.
     */
    public synchronized void setPort(IEscPrinterPort port) {
        if (port == null || port == this.port) {
            return;
        }
        try {
            this.port.close();
        } catch (Exception ignored) {

        }
        this.port = port;
    }

    /**
     * Stops accepting work and waits at most two seconds for queued tasks; a task still running
     * after that is not interrupted.
     */
    public void shutdown() {
        worker.shutdown();
        try {
            worker.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {

        }
    }

    public void send(byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        worker.execute(() -> sendInternal(data));
    }

    /**
     * Copies the list, though not the arrays, so later changes to the list don't affect what is
     * sent; all commands run as one task, so no other queued command can come between them.
     */
    public void sendAll(List<byte[]> commands) {
        if (commands == null || commands.isEmpty()) {
            return;
        }
        List<byte[]> items = new ArrayList<>(commands);
        worker.execute(() -> {
            for (byte[] cmd : items) {
                sendInternal(cmd);
            }
        });
    }

    public void sendJob(List<byte[]> commands) {
        if (commands == null || commands.isEmpty()) {
            return;
        }
        List<byte[]> items = new ArrayList<>(commands);
        worker.execute(() -> {
            for (byte[] cmd : items) {
                sendInternal(cmd);
            }
        });
    }

    public void printText(String text) {
        printText(text, defaultCharset);
    }

    public void printText(String text, Charset charset) {
        send(EscPosCommands.text(text, charset));
    }

    public void init() {
        send(EscPosCommands.init());
    }

    public void lineFeed() {
        send(EscPosCommands.lineFeed());
    }

    public void feedLines(int lines) {
        send(EscPosCommands.feedLines(lines));
    }

    public void setAlign(EscPosCommands.Align align) {
        send(EscPosCommands.setAlign(align));
    }

    public void setBold(boolean enabled) {
        send(EscPosCommands.setBold(enabled));
    }

    public void setUnderline(int mode) {
        send(EscPosCommands.setUnderline(mode));
    }

    public void setInvert(boolean enabled) {
        send(EscPosCommands.setInvert(enabled));
    }

    public void setFontSize(int widthTimes, int heightTimes) {
        send(EscPosCommands.setFontSize(widthTimes, heightTimes));
    }

    public void printBitmap(Bitmap bitmap) {
        send(EscPosCommands.printerBitmap(bitmap));
    }

    public void setPrintSpeed(int speedIndex) {
        send(EscPosCommands.setPrintSpeed(speedIndex));
    }

    public int queryPrintSpeed(byte[] buffer) {
        return queryRaw(EscPosCommands.getPrintSpeed(), buffer, readTimeoutMs, STRING_QUERY_PRE_READ_DELAY_MS);
    }

    public void setPrintConcentration(int level) {
        send(EscPosCommands.setPrintConcentration(level));
    }

    public int queryPrintConcentration(byte[] buffer) {
        return queryRaw(EscPosCommands.getPrintConcentration(), buffer, readTimeoutMs, STRING_QUERY_PRE_READ_DELAY_MS);
    }

    public int queryHardwareVersion(byte[] buffer, int timeoutMs) {
        return queryRaw(EscPosCommands.getHardwareVersion(), buffer, timeoutMs, STRING_QUERY_PRE_READ_DELAY_MS);
    }

    /**
     * Reads up to 256 bytes with a one-second timeout and decodes them with the platform default
     * charset; no reply or a failed task gives an empty string.
     */
    public String queryHardwareVersion() {
        byte[] buffer = new byte[256];
        int len = queryRaw(EscPosCommands.getHardwareVersion(), buffer, 1000, STRING_QUERY_PRE_READ_DELAY_MS);
        if (len <= 0) {
            return "";
        }
        return new String(buffer, 0, len).trim();
    }

    public int queryWorkLength(int param, byte[] buffer, int timeoutMs) {
        return queryRaw(EscPosCommands.getWorkLength(param), buffer, timeoutMs, STRING_QUERY_PRE_READ_DELAY_MS);
    }

    /**
     * Queued as one task: a header carrying the byte sum and length, then the data, both chunked
     * by sendInternal.
     */
    public void updateFirmware(byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        worker.execute(() -> updateFirmwareInternal(data));
    }

    public void cutFull() {
        send(EscPosCommands.cutFull());
    }

    public void cutPartial() {
        send(EscPosCommands.cutPartial());
    }

    private int queryRaw(byte[] cmd, byte[] buffer, int timeoutMs) {
        return queryRaw(cmd, buffer, timeoutMs, 0);
    }

    /**
     * With a pre-read delay, bytes already waiting in the input are discarded first so a stale
     * byte is not taken as the reply, and the sleep after sending gives the printer time to answer
     * before the single read. The three-argument form passes 0, which skips both steps. Returns
     * the count from port.read, or -1 for an empty buffer or a failed task.
     */
    private int queryRaw(byte[] cmd, byte[] buffer, int timeoutMs, int preReadDelayMs) {
        if (buffer == null || buffer.length == 0) {
            return -1;
        }
        Integer result = submitAndWait(() -> {
            writing.set(true);
            try {
                if (preReadDelayMs > 0) {
                    port.clearInputBuffer();
                }
                sendInternal(cmd);
                if (preReadDelayMs > 0) {
                    sleep(preReadDelayMs);
                }
                return port.read(buffer, buffer.length, timeoutMs);
            } finally {
                writing.set(false);
            }
        });
        return result != null ? result : -1;
    }

    /**
     * Sends the real-time status request for n and reads exactly one byte with the configured read
     * timeout.
     */
    public int queryRealtimeStatus(int n, byte[] buffer) {
        if (buffer == null || buffer.length == 0) {
            return -1;
        }
        Integer result = submitAndWait(() -> {
            writing.set(true);
            try {
                sendInternal(EscPosCommands.realtimeStatus(n));
                return port.read(buffer, 1, readTimeoutMs);
            } finally {
                writing.set(false);
            }
        });
        return result != null ? result : -1;
    }

    public int queryTransmitStatus(int n, byte[] buffer) {
        if (buffer == null || buffer.length == 0) {
            return -1;
        }
        Integer result = submitAndWait(() -> {
            writing.set(true);
            try {
                sendInternal(EscPosCommands.transmitStatus(n));
                return port.read(buffer, 1, readTimeoutMs);
            } finally {
                writing.set(false);
            }
        });
        return result != null ? result : -1;
    }

    public int queryPrinterStatus(byte[] buffer) {
        return queryRealtimeStatus(1, buffer);
    }

    public int queryOfflineStatus(byte[] buffer) {
        return queryRealtimeStatus(2, buffer);
    }

    public int queryErrorStatus(byte[] buffer) {
        return queryRealtimeStatus(3, buffer);
    }

    public int queryPaperStatus(byte[] buffer) {
        return queryRealtimeStatus(4, buffer);
    }

    public EscPosStatus queryPrinterStatusParsed() {
        return queryRealtimeStatusParsed(1);
    }

    public EscPosStatus queryOfflineStatusParsed() {
        return queryRealtimeStatusParsed(2);
    }

    public EscPosStatus queryErrorStatusParsed() {
        return queryRealtimeStatusParsed(3);
    }

    public EscPosStatus queryPaperStatusParsed() {
        return queryRealtimeStatusParsed(4);
    }

    /**
     * Returns null when no byte arrived; otherwise the byte is interpreted according to n, because
     * the same bit means different things for each n.
     */
    private EscPosStatus queryRealtimeStatusParsed(int n) {
        byte[] buffer = new byte[1];
        int len = queryRealtimeStatus(n, buffer);
        if (len <= 0) {
            return null;
        }
        return EscPosStatus.fromDleEot(n, buffer[0]);
    }

    /**
     * Sends 1D 61 00 with no pre-read delay and a 500 ms timeout, and needs at least three reply
     * bytes. Bit 6 of the second byte flags overheating and a third byte equal to 0x0C flags paper
     * out: a reply 00 40 0C sets both, so isReady is false.
     */
    public PrinterStatusResult checkPrinterStatus() {
        byte[] buffer = new byte[10];
        byte[] command = new byte[]{0x1D, 0x61, 0x00};
        int res = queryRaw(command, buffer, 500);
        if (res <= 2) {
            return new PrinterStatusResult(false, false, true);
        }
        boolean overheat = ((buffer[1] >> 6) & 0x1) == 1;
        boolean paperOut = buffer[2] == 0x0C;
        return new PrinterStatusResult(paperOut, overheat, false);
    }

    public void openBlackLabel() {
        send(EscPosCommands.openBlackLabel());
    }

    public void closeBlackLabel() {
        send(EscPosCommands.closeBlackLabel());
    }

    public void checkBlackLabel() {
        send(EscPosCommands.checkBlackLabel());
    }

    /**
     * 查询黑标模式状态。
     * @return 黑标状态字符串（例如 "Black Label: Enable"），超时或异常返回null。
     */
    public String queryBlackLabelStatusRaw() {
        // Runs as one worker task so nothing else writes between request and reply; waits 100 ms,
        // then reads up to 256 bytes within one second and decodes them with the platform default
        // charset.
        return submitAndWait(() -> {
            writing.set(true);
            try {
                sendInternal(EscPosCommands.blackLabelStatusQuery());
                sleep(100);
                byte[] buffer = new byte[256];
                int len = port.read(buffer, buffer.length, 1000);
                if (len <= 0) {
                    return null;
                }
                return new String(buffer, 0, len);
            } finally {
                writing.set(false);
            }
        });
    }

    /**
     * A failed query counts as disabled; the match ignores case, so "Black Label: ENABLE" also
     * counts.
     */
    public Boolean isBlackLabelEnabled() {
        String status = queryBlackLabelStatusRaw();
        Log.d("TAG", "isBlackLabelEnabled: " + status);
        if (status == null) {
            return false;
        }
        return status.toLowerCase().contains("black label: enable");
    }

    /**
     * Header, body and end marker are joined into one array and sent in a single chunked send, and
     * the reply wait follows in the same worker task, so no other write can come in between.
     */
    private BillPrintResult billPrintInternal(List<byte[]> printData, int id, int timeoutMs) {
        byte[] body = EscPosCommands.concat(printData.toArray(new byte[0][]));
        byte[] payload = EscPosCommands.concat(
                EscPosCommands.billJobHeader(id),
                body,
                EscPosCommands.billJobEnd()
        );
        writing.set(true);
        try {
            sendInternal(payload);
            return waitForBillPrintResult(id, timeoutMs);
        } finally {
            writing.set(false);
        }
    }

    /**
     * Each byte is added as unsigned: bytes 0xFF and 0x01 sum to 256, not 0.
     */
    private void updateFirmwareInternal(byte[] data) {
        int sum = 0;
        for (byte b : data) {
            sum += (b & 0xFF);
        }
        byte[] header = EscPosCommands.firmwareUpdateHeader(sum, data.length);
        sendInternal(header);
        sendInternal(data);
    }

    /**
     * A reply of code 0 or -3 ends the wait at once, while an unrecognised reply (-4) is
     * remembered and polling continues in case a valid frame follows. On timeout the last -4
     * result is returned, or -2 if nothing was read. Each pass can block for readTimeoutMs plus a
     * 10 ms pause, so the wait may overrun timeoutMs by about that much.
     */
    private BillPrintResult waitForBillPrintResult(int id, int timeoutMs) {
        long start = System.currentTimeMillis();
        byte[] buffer = new byte[64];
        BillPrintResult lastResult = null;
        while (System.currentTimeMillis() - start <= timeoutMs) {
            int len = port.read(buffer, buffer.length, readTimeoutMs);
            if (len > 0) {
                BillPrintResult result = parseBillPrintResponse(buffer, len, id);
                lastResult = result;
                if (result != null && result.code != -4) {
                    return result;
                }
            }
            sleep(10);
        }
        if (lastResult != null) {
            return lastResult;
        }
        return BillPrintResult.error(-2, id, "操作失败或等待超时", null);
    }

    /**
     * Only the start of this one read is inspected. A success frame starts 1D 42 45; with at least
     * seven bytes, bytes 3 to 6 give the id big-endian (00 00 01 2C gives 300), otherwise the
     * fallback id is kept. Paper out needs 14 00 0C 0F at the start. The bytes are copied so the
     * result stays valid after the buffer is reused.
     */
    private BillPrintResult parseBillPrintResponse(byte[] buffer, int len, int fallbackId) {
        byte[] raw = copyRaw(buffer, len);
        if (len <= 0) {
            return BillPrintResult.error(-2, fallbackId, "操作失败或等待超时", raw);
        }
        if (len >= 3
                && (buffer[0] & 0xFF) == 0x1D
                && (buffer[1] & 0xFF) == 0x42
                && (buffer[2] & 0xFF) == 0x45) {
            int id = fallbackId;
            if (len >= 7) {
                id = ((buffer[3] & 0xFF) << 24)
                        | ((buffer[4] & 0xFF) << 16)
                        | ((buffer[5] & 0xFF) << 8)
                        | (buffer[6] & 0xFF);
            }
            return new BillPrintResult(0, id, "操作成功", raw);
        }
        if (len >= 4
                && (buffer[0] & 0xFF) == 0x14
                && (buffer[1] & 0xFF) == 0x00
                && (buffer[2] & 0xFF) == 0x0C
                && (buffer[3] & 0xFF) == 0x0F) {
            return BillPrintResult.error(-3, 0, "打印机缺纸", raw);
        }
        return BillPrintResult.error(-4, 0, "数据异常，未知结果", raw);
    }

    private int readWithTimeout(byte[] buffer, int timeoutMs) {
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start <= timeoutMs) {
            int len = port.read(buffer, buffer.length, readTimeoutMs);
            if (len > 0) {
                return len;
            }
            sleep(10);
        }
        return 0;
    }

    /**
     * Clamps len to the buffer size so an oversized count cannot overrun the copy.
     */
    private byte[] copyRaw(byte[] buffer, int len) {
        if (buffer == null || len <= 0) {
            return null;
        }
        int size = Math.min(len, buffer.length);
        byte[] raw = new byte[size];
        System.arraycopy(buffer, 0, raw, 0, size);
        return raw;
    }

    /**
     * Writes in chunkSize pieces with interChunkDelayMs after each, including the last: 300 bytes
     * at 128 per chunk go out as 128, 128 and 44 with three pauses. If XON does not arrive in
     * time, the rest of data is not sent and, with abortOnXoffTimeout set, queued tasks are
     * discarded too.
     */
    private void sendInternal(byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        writing.set(true);
        try {
            int offset = 0;
            while (offset < data.length) {
                if (flowControlEnabled.get()) {
                    boolean canWrite = checkAndWaitFlowControl();
                    if (!canWrite) {
                        if (abortOnXoffTimeout) {
                            clearPendingJobs();
                        }
                        return;
                    }
                }
                int length = Math.min(chunkSize, data.length - offset);
                writeSlice(data, offset, length);
                offset += length;
                if (interChunkDelayMs > 0) {
                    sleep(interChunkDelayMs);
                }
            }
        } finally {
            writing.set(false);
        }
    }

    /**
     * On the worker thread the task runs inline, because submitting and waiting would block the
     * only thread on a task queued behind itself. Any exception or interrupt becomes null, and the
     * caller's interrupt flag is restored.
     */
    private <T> T submitAndWait(Callable<T> task) {
        if (Thread.currentThread() == workerThread) {
            try {
                return task.call();
            } catch (Exception e) {
                return null;
            }
        }
        try {
            return worker.submit(task).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException | CancellationException e) {
            return null;
        }
    }

    /**
     * Reads one byte with a zero timeout; anything but XOFF, including no byte at all, lets the
     * write go ahead, and the byte read is consumed either way.
     */
    private boolean checkAndWaitFlowControl() {
        int value = readOneByte(0);
        if (value == (XOFF & 0xFF)) {
            if (flowControlLogEnabled) {
                Log.d(TAG, "flow control: XOFF received, waiting for XON");
            }
            return waitForXon();
        }
        return true;
    }

    /**
     * Bytes other than XON are read and dropped. The timeout is checked only after each read, so
     * with defaults the wait can reach about 4000 ms plus one 50 ms read.
     */
    private boolean waitForXon() {
        long start = System.currentTimeMillis();
        while (true) {
            int value = readOneByte(readTimeoutMs);
            if (value == (XON & 0xFF)) {
                if (flowControlLogEnabled) {
                    Log.d(TAG, "flow control: XON received, continue");
                }
                return true;
            }
            if (System.currentTimeMillis() - start > flowControlTimeoutMs) {
                if (flowControlLogEnabled) {
                    Log.d(TAG, "flow control: wait XON timeout");
                }
                return false;
            }
        }
    }

    /**
     * Queued queries and bill prints are cancelled, so a caller waiting on one gets null instead
     * of blocking for ever.
     */
    private void clearPendingJobs() {
        List<Runnable> dropped = new ArrayList<>();
        worker.getQueue().drainTo(dropped);
        for (Runnable job : dropped) {
            if (job instanceof Future) ((Future<?>) job).cancel(false);
        }
        if (flowControlLogEnabled) {
            Log.d(TAG, "flow control: abort current send and clear queue");
        }
    }

    /**
     * Returns the byte as 0 to 255 so it compares equal to XOFF and XON masked the same way, or -1
     * when nothing was read.
     */
    private int readOneByte(int timeoutMs) {
        byte[] buffer = new byte[1];
        int len = port.read(buffer, buffer.length, timeoutMs);
        if (len <= 0) {
            return -1;
        }
        return buffer[0] & 0xFF;
    }

    /**
     * Passes the array as is when the slice covers all of it and copies otherwise, because
     * port.write takes an array and a length but no offset.
     */
    private void writeSlice(byte[] data, int offset, int length) {
        if (offset == 0 && length == data.length) {
            port.write(data, length);
            return;
        }
        byte[] slice = new byte[length];
        System.arraycopy(data, offset, slice, 0, length);
        port.write(slice, slice.length);
    }

    /**
     * An interrupt ends the sleep early but is swallowed, leaving the thread's interrupt flag
     * cleared.
     */
    private void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }
}
