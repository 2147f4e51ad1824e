/*
 * Drives a serial-port ID card module on one background thread and delivers results on the main
 * thread. startReadCard bumps the session counter and queues runReader on the IO executor.
 * runReader powers the module, optionally configures it via RCardConfig, opens the SDK reader,
 * reports the SAM ID and runs readLoop; its finally block closes the SDK, powers down, clears
 * running and reports any error. stopReadCard bumps the session, so each token check, in the
 * background steps and in post, ends the old run and drops its pending callbacks.
 */
package com.lorbevex.idcard;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.lorbevex.rskdevices.DeviceUtils;
import com.zkteco.android.IDReader.IDPhotoHelper;
import com.zkteco.android.IDReader.WLTService;
import com.zkteco.android.biometric.core.device.TransportType;
import com.zkteco.android.biometric.core.utils.LogHelper;
import com.zkteco.android.biometric.module.idcard.IDCardReaderFactory;
import com.zkteco.android.biometric.module.idcard.exception.IDCardReaderException;
import com.zkteco.android.biometric.module.idcard.meta.IDCardInfo;
import com.zkteco.android.biometric.module.idcard.meta.IDPRPCardInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/*
 * 二代证读卡器封装（单例）
 *
 * 核心设计：
 *   1. 单会话代际计数（session）：每次开始 / 停止都会让代际 +1；
 *      后台循环每一步都校验 `token == session`，否则立即停止。
 *      回调发生在主线程前，再次校验代际，避免停止后仍然触发 UI。
 *   2. closeReader 与打开分离：open 失败会彻底清理 SDK 实例，避免残留状态。
 *   3. SDK 调用在独立 IO 线程执行，永不阻塞主线程。
 */
public class IDCardReader {
    private static final String TAG = "IDCardReader";

    /**
     * Reset at the start of each run and set true only when RCardConfig.setConfg succeeds; it also
     * decides where the SAM ID is read from.
     */
    private volatile boolean activationStatus;
    /**
     * Even when true, runReader configures the chip only if DeviceUtils.needsIdCardConfig() also
     * returns true.
     */
    private volatile boolean isInitChip = DeviceUtils.needsIdCardConfig();
    /**
     * Milliseconds from the start of a find-card round to a successful readCardEx, written on the
     * main thread just before the success callback.
     */
    private long lastReadTimeMillis;
    private boolean running;
    /**
     * Volatile so the IO thread sees increments made by stopReadCard without taking the lock.
     */
    private volatile int session;
    /**
     * Used only from runReader and its helpers on the IO thread; null before openReader and after
     * closeReader.
     */
    private com.zkteco.android.biometric.module.idcard.IDCardReader sdkReader;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread serializes runs, so a start issued right after a stop waits until the old
     * run's cleanup has finished.
     */
    private final Executor io = Executors.newSingleThreadExecutor();

    private static final IDCardReader INSTANCE = new IDCardReader();
    public static IDCardReader getInstance() { return INSTANCE; }
    public long getLastReadTimeMillis() { return lastReadTimeMillis; }
    public synchronized boolean isReading() { return running; }
    public boolean getActivationStatus() { return activationStatus; }
    public boolean isInitChip() { return isInitChip; }
    public void setInitChip(boolean initChip) { this.isInitChip = initChip; }

    /**
     * Returns null for a null buffer, a non-positive length, or when wlt2Bmp does not return 1;
     * wltLength is used only for that check.
     */
    public Bitmap bytesToBitmap(byte[] wltImg, int wltLength) {
        if (wltImg == null || wltLength <= 0) return null;
        byte[] imgBuffer = new byte[WLTService.imgLength];
        if (1 != WLTService.wlt2Bmp(wltImg, imgBuffer)) return null;
        return IDPhotoHelper.Bgr2Bitmap(imgBuffer);
    }

    // —————————————————— 公开 API ——————————————————

    /** 开始读卡。重复调用会被忽略；想换 callback 请先 stopReadCard。 */
    public void startReadCard(IDCardReadCallback callback) {
        // Defaults are continuous looping, read mode 0, and no stop after a success.
        startReadCard(true, false, false, callback);
    }

    /**
     * 开始读卡。
     * @param repeat 为 true 时持续循环读卡；为 false 时完成一次读卡尝试即结束
     * @param extendedRead 为 true 时以模式 1 调用 readCardEx，否则以模式 0 调用
     * @param stopOnSuccess 循环模式下，读卡成功一次后即结束
     * @param callback 回调；成功 / 失败 / samId 都通过主线程 Handler 派发
     */
    public synchronized void startReadCard(boolean repeat, boolean extendedRead, boolean stopOnSuccess, IDCardReadCallback callback) {
        if (running) return;
        running = true;
        // The new session value becomes this run's token; any later start or stop makes it stale.
        final int token = ++session;
        io.execute(() -> runReader(token, repeat, extendedRead, stopOnSuccess, callback));
    }

    /** 停止读卡。可安全重复调用。 */
    public synchronized void stopReadCard() {
        // 让所有在途循环、回调都失效
        session++;
        // Clearing running here lets a new start be accepted while the old run is still in its
        // finally block; that block will not touch running because its token is stale.
        running = false;
    }

    // —————————————————— 内部实现 ——————————————————

    /**
     * 把 {@code r} 派发到主线程，执行前再次校验会话是否仍有效，
     * 避免旧会话的延迟回调在新会话中执行。
     */
    private void post(int token, Runnable r) {
        mainHandler.post(() -> {
            // The check runs on the main thread when the message executes, so a stop issued after
            // posting but before execution still drops the callback.
            if (token == session) r.run();
        });
    }

    /** 后台线程入口：上电 → 激活 → 打开 SDK → 读卡循环 → 清理。 */
    private void runReader(int token, boolean repeat, boolean extendedRead,
                           boolean stopOnSuccess, IDCardReadCallback callback) {
        // Covers a stop issued between queuing this task and its start.
        if (token != session) return;
        String errorMessage = null;
        boolean powered = false;
        try {
            activationStatus = false;

            String portName = DeviceUtils.idCardSerial();
            // An empty port name skips power-up entirely; a return of 0 counts as success, and
            // powered decides whether finally must power down.
            if (!portName.isEmpty() && DeviceUtils.setIdCardPower(true) == 0) powered = true;
            if (!powered) {
                errorMessage = "无法上电，请检查机型和设备权限";
                return;
            }
            Thread.sleep(500);

            if (token != session) return;
            // One retry after 500 ms; a stop during that wait ends the run before the retry.
            if (isInitChip && DeviceUtils.needsIdCardConfig()) {
                activationStatus = RCardConfig.setConfg(portName);
                if (!activationStatus && token == session) {
                    Thread.sleep(500);
                    if (token != session) return;
                    activationStatus = RCardConfig.setConfg(portName);
                }
                if (!activationStatus) {
                    errorMessage = "模块激活失败，请检查设备配置";
                    return;
                }
                // 激活完成后稍作等待再打开串口
                Thread.sleep(100);
            }

            if (token != session) return;
            openReader(portName);

            if (token != session) return;
            // After a successful configuration the SAM ID comes from RCardConfig, otherwise from
            // the freshly opened SDK reader.
            String samID = activationStatus ? RCardConfig.getSamID() : sdkReader.getSAMID(0);
            if (samID == null || samID.isEmpty()) {
                errorMessage = "无法读取 SAM ID，请检查模块连接";
                return;
            }
            post(token, () -> callback.onSamId(samID));

            // Returns normally on stop or at the end of a single-shot read; cleanup below still
            // runs.
            readLoop(token, repeat, extendedRead, stopOnSuccess, callback);

        } catch (InterruptedException e) {
            errorMessage = "读卡已中断";
            Thread.currentThread().interrupt();
        } catch (IDCardReaderException e) {
            errorMessage = "读卡器通信失败（" + e.getErrorCode() + "），请检查模块和串口";
        } catch (Exception e) {
            errorMessage = "读卡器异常：" + e.getMessage();
        } finally {
            // closeReader 会把 sdkReader 置空；
            // 用 token 校验，避免停止后覆盖新会话的运行状态
            closeReader();
            // A power-down failure replaces any earlier error message.
            if (powered && DeviceUtils.setIdCardPower(false) != 0) {
                errorMessage = "读卡器下电失败";
            }
            synchronized (this) {
                if (token == session) running = false;
            }
            if (errorMessage != null) {
                final String msg = errorMessage;
                // Errors from a run that has been stopped are dropped by post's token check.
                post(token, () -> callback.onError(msg));
            }
        }
    }

    /** 按串口名与 115200 波特率打开 SDK；open 失败由调用方 finally 统一 closeReader。 */
    private void openReader(String portName) throws IDCardReaderException {
        LogHelper.setLevel(0);
        LogHelper.setNDKLogLevel(0);

        Map<String, Object> params = new HashMap<>();
        params.put("param.key.serialname", portName);
        params.put("param.key.baudrate", 115200);
        // Baud rate and port name go in as a parameter map under the SDK's keys.
        sdkReader = IDCardReaderFactory.createIDCardReader(null, TransportType.SERIALPORT, params);
        sdkReader.open(0);
    }

    /**
     * 主读卡循环。每轮：找卡 → 选卡 → 读卡 → 判别卡类型 → post 回主线程。
     * 读卡失败或卡类型无法识别时，仅在循环模式下继续，否则结束。
     */
    private void readLoop(int token, boolean repeat, boolean extendedRead, boolean stopOnSuccess, IDCardReadCallback callback) throws InterruptedException {
        // True after a success in repeat mode; the next round then calls readCardEx even when
        // find/select fails, and a failure there is not reported.
        boolean readOnce = false;
        while (token == session) {
            Thread.sleep(500);
            if (token != session) return;

            long startTime = SystemClock.elapsedRealtime();
            boolean findAndSelect = false;
            try {
                // selectCard is called only when findCard returns true.
                findAndSelect = sdkReader.findCard(0) && sdkReader.selectCard(0);
            } catch (IDCardReaderException ignore) {
                // 视为未找到卡，进入下一轮
            }

            // With no card and no earlier success the loop keeps polling, even when repeat is
            // false, so single-shot mode waits until a card is found.
            if (!findAndSelect && !readOnce) continue;

            Thread.sleep(50);
            if (token != session) return;

            int cardType;
            try {
                int mode = extendedRead ? 1 : 0;
                cardType = sdkReader.readCardEx(0, mode);
            } catch (IDCardReaderException e) {
                // A read failure is reported only when a card was found; in repeat mode the loop
                // clears readOnce and tries again.
                if (findAndSelect) {
                    post(token, () -> callback.onError("读卡失败：" + e.getErrorCode()));
                }
                if (!repeat) return;
                readOnce = false;
                continue;
            }

            // Includes the find/select time and the 50 ms pause.
            long elapsed = SystemClock.elapsedRealtime() - startTime;

            // Card types 1 and 3 go to onSuccess, 2 and 4 to onSuccessPRP, anything else to
            // onError.
            if (cardType == 1 || cardType == 3) {
                IDCardInfo info = sdkReader.getLastIDCardInfo();
                post(token, () -> {
                    lastReadTimeMillis = elapsed;
                    callback.onSuccess(info, cardType);
                });
            } else if (cardType == 2 || cardType == 4) {
                IDPRPCardInfo info = sdkReader.getLastPRPIDCardInfo();
                post(token, () -> {
                    lastReadTimeMillis = elapsed;
                    callback.onSuccessPRP(info, cardType);
                });
            } else {
                post(token, () -> callback.onError("未识别的卡类型"));
                if (!repeat) return;
                readOnce = false;
                continue;
            }

            // Ends after one success when repeat is false or stopOnSuccess is true; otherwise it
            // keeps polling.
            if (!repeat || stopOnSuccess) return;
            readOnce = true;
        }
    }

    /** 完整关闭：先 close 释放资源，再 destroy 释放实例，最后置空引用。 */
    private void closeReader() {
        // Safe to call when no reader was created.
        if (sdkReader == null) return;
        try {
            // A failed close is only logged so destroy and the null reset still happen.
            sdkReader.close(0);
        } catch (Exception e) {
            Log.w(TAG, "关闭读卡器失败", e);
        }
        try {
            IDCardReaderFactory.destroy(sdkReader);
        } catch (Exception e) {
            Log.w(TAG, "释放读卡器失败", e);
        }
        sdkReader = null;
    }

    /** 回调接口：所有回调都在主线程派发。 */
    public interface IDCardReadCallback {
        /**
         * In loop mode this may fire once per failed round, and again for a final error from
         * runReader.
         */
        void onError(String msg);
        void onSamId(String samId);
        /** cardType 为 1 或 3。 */
        void onSuccess(IDCardInfo idCardInfo, int cardType);
        /** cardType 为 2 或 4。 */
        void onSuccessPRP(IDPRPCardInfo idPrpCardInfo, int cardType);
    }
}
