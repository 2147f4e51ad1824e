/*
 * Drives an ID-card reading screen. The start button resets the counters and calls startReadCard
 * with this activity as the callback, and the reader reports back through onSamId, onError,
 * onSuccess and onSuccessPRP. The reading flag is set only by setReading and is checked first in
 * every callback, so results that arrive after a stop leave the screen unchanged. A successful
 * read shows labelled lines, the photo, the ID number and an optional address, updates the success
 * and timing statistics and beeps. Unless repeat reading is checked, it then stops the reader.
 */
package com.lorbevex.rskdemo;

import android.graphics.Bitmap;
import android.media.SoundPool;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.lorbevex.idcard.IDCardReader;
import com.lorbevex.idcard.IDKeys;
import com.lorbevex.idcard.RCardConfig;
import com.lorbevex.rskdemo.databinding.ActivityMainBinding;
import com.zkteco.android.biometric.module.idcard.meta.IDCardInfo;
import com.zkteco.android.biometric.module.idcard.meta.IDPRPCardInfo;

public class MainActivity extends AppCompatActivity implements IDCardReader.IDCardReadCallback {
    private ActivityMainBinding ui;
    private IDCardReader reader;
    private SoundPool sound;
    /**
     * Sound id returned by SoundPool.load in onCreate and passed to play on each successful read.
     */
    private int beep;
    /**
     * Per-session statistics, zeroed by resetStatistics at each start; failCount grows only on
     * errors while the reader is still reading.
     */
    private int failCount;
    private int successCount;
    /**
     * Both hold milliseconds from getLastReadTimeMillis; totalTime feeds the integer average in
     * recordSuccess.
     */
    private long maxTime;
    private long totalTime;
    /**
     * True from startReading until a stop; setReading keeps the buttons and checkboxes in step
     * with it.
     */
    private boolean reading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ui = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(ui.getRoot());

        // Adds the reader configs to IDKeys.configs before the reader instance is obtained on the
        // next line.
        ReaderConfig.addTo(IDKeys.configs);
        reader = IDCardReader.getInstance();
        // The option to save the activation code is shown only when the reader reports isInitChip.
        ui.saveCode.setVisibility(reader.isInitChip() ? View.VISIBLE : View.GONE);
        ui.btnStart.setOnClickListener(v -> startReading());
        ui.btnStop.setOnClickListener(v -> stopReading());

        setReading(false);
        // One stream is enough because the beep is the only sound played.
        sound = new SoundPool.Builder().setMaxStreams(1).build();
        beep = sound.load(this, R.raw.voice_didi, 1);
    }

    private void startReading() {
        // Counters and the flag are reset before startReadCard, so callbacks from the new session
        // find zeroed statistics and a set reading flag.
        resetStatistics();
        setReading(true);
        ui.samtext.setText(R.string.sam_id_placeholder);
        clearCard("正在打开读卡器…");
        reader.startReadCard(this);
    }

    private void stopReading() {
        // stopReadCard is called only for an active session, but the card area is cleared either
        // way, including when called from onPause.
        if (reading) {
            setReading(false);
            reader.stopReadCard();
        }
        clearCard("已停止读卡");
    }

    @Override
    public void onSamId(String samId) {
        if (!reading) return;
        // The config is saved only when the user ticked the option and the reader reports that it
        // is activated.
        if (ui.saveCode.isChecked() && reader.getActivationStatus()) {
            RCardConfig.saveConfig(this);
        }
        ui.samtext.setText("SAM ID：" + samId);
        ui.textResult.setText("请放置证件");
    }

    @Override
    public void onError(String message) {
        if (!reading) return;
        // While the reader keeps reading, an error counts as one failed attempt and reading goes
        // on; otherwise the session has ended and the controls return to idle.
        if (reader.isReading()) {
            ui.textFailCount.setText(String.valueOf(++failCount));
        } else {
            setReading(false);
        }
        clearCard(message);
    }

    @Override
    public void onSuccess(IDCardInfo idCardInfo, int type) {
        if (!reading) return;
        StringBuilder result = new StringBuilder();
        addLine(result, "姓名", idCardInfo.getName());
        addLine(result, "性别", idCardInfo.getSex());
        // Nation and address apply only to type 1, and type 3 adds visa times and pass number
        // instead; any other type gets only the common lines.
        if (type == 1) {
            addLine(result, "民族", idCardInfo.getNation());
        }
        addLine(result, "出生日期", idCardInfo.getBirth());
        addLine(result, "签发机关", idCardInfo.getDepart());
        addLine(result, "有效期", idCardInfo.getValidityTime());

        if (type == 3) {
            addLine(result, "签发次数", idCardInfo.getVisaTimes());
            addLine(result, "通行证号码", idCardInfo.getPassNum());
        }
        // Address stays null for every type except 1, and showCardResult then hides the address
        // row.
        String address = type == 1 ? idCardInfo.getAddress() : null;
        showCardResult(reader.bytesToBitmap(idCardInfo.getPhoto(), idCardInfo.getPhotolength()), result.toString(), idCardInfo.getId(), address);
    }

    @Override
    public void onSuccessPRP(IDPRPCardInfo idCardInfo, int type) {
        if (!reading) return;
        StringBuilder result = new StringBuilder();
        addLine(result, "中文姓名", idCardInfo.getCnName());
        addLine(result, "英文姓名", idCardInfo.getEnName());
        addLine(result, "性别", idCardInfo.getSex());
        addLine(result, "国家", idCardInfo.getCountry() + "/" + idCardInfo.getCountryCode());
        addLine(result, "出生日期", idCardInfo.getBirth());
        addLine(result, "有效期", idCardInfo.getValidityTime());

        if (type == 4) {
            addLine(result, "换证次数", idCardInfo.getVisaTimes());
            // The relate code and the old id are shown together, and only when the relate code is
            // non-empty.
            if (!TextUtils.isEmpty(idCardInfo.getRelateCode())) {
                addLine(result, "既往身份号码关联项", idCardInfo.getRelateCode());
                addLine(result, "既往身份号码", idCardInfo.getOldId());
            }
        }
        showCardResult(reader.bytesToBitmap(idCardInfo.getPhoto(), idCardInfo.getPhotolength()), result.toString(), idCardInfo.getId(), null);
    }

    /**
     * Appends the name, a full-width colon and the value, with a newline only when the builder
     * already has text: A=1 then B=2 give A：1, a newline and B：2, with no leading or trailing
     * newline. A null value appears as the text null.
     */
    private void addLine(StringBuilder result, String name, Object value) {
        if (result.length() > 0) {
            result.append('\n');
        }
        result.append(name).append('：').append(value);
    }

    private void showCardResult(Bitmap bitmap, String result, String idNumber, String address) {
        ui.imageView.setImageBitmap(bitmap);
        ui.textResult.setText(result);
        ui.textIdNumber.setText("身份号码：" + idNumber);
        ui.textIdNumber.setVisibility(View.VISIBLE);
        ui.textAddress.setText(TextUtils.isEmpty(address) ? "" : "地址：" + address);
        ui.textAddress.setVisibility(TextUtils.isEmpty(address) ? View.GONE : View.VISIBLE);
        // Statistics are updated before the optional stop, so a single-shot read is still counted.
        recordSuccess(reader.getLastReadTimeMillis());
        // Without repeat reading, the first success ends the session. The flag is cleared before
        // stopReadCard so that any callback still arriving is dropped.
        if (!ui.checkRepeat.isChecked()) {
            setReading(false);
            reader.stopReadCard();
        }
    }

    private void clearCard(String message) {
        ui.imageView.setImageResource(R.drawable.ic_person_placeholder);
        ui.textResult.setText(message);
        ui.textIdNumber.setText("");
        ui.textIdNumber.setVisibility(View.GONE);
        ui.textAddress.setText("");
        ui.textAddress.setVisibility(View.GONE);
    }

    /**
     * Disabling both checkboxes while reading keeps their options fixed for the whole session, and
     * disabling start prevents a second start.
     */
    private void setReading(boolean active) {
        reading = active;
        ui.btnStart.setEnabled(!active);
        ui.btnStop.setEnabled(active);
        ui.checkRepeat.setEnabled(!active);
        ui.saveCode.setEnabled(!active);
    }

    private void resetStatistics() {
        failCount = 0;
        successCount = 0;
        maxTime = 0;
        totalTime = 0;
        ui.textSuccessCount.setText("0");
        ui.textFailCount.setText("0");
        ui.textTimeCost.setText(R.string.time_placeholder);
        ui.textMaxTimeCost.setText("--");
    }

    /**
     * successCount is incremented before the division, so it is at least 1 there. Reads of 120ms
     * and 131ms give a total of 251, an average of 125ms and a max of 131ms.
     */
    private void recordSuccess(long elapsedMillis) {
        successCount++;
        totalTime += elapsedMillis;
        maxTime = Math.max(maxTime, elapsedMillis);
        ui.textSuccessCount.setText(String.valueOf(successCount));
        ui.textTimeCost.setText("本次读卡：" + elapsedMillis + "ms，平均耗时："
                + (totalTime / successCount) + "ms");
        ui.textMaxTimeCost.setText(maxTime + "ms");
        // Plays the beep at volume 0.8 on both channels with priority 1, no loop and normal rate.
        sound.play(beep, 0.8f, 0.8f, 1, 0, 1);
    }

    @Override
    protected void onPause() {
        // Leaving the foreground ends any session so that the reader is not left running.
        stopReading();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        sound.release();
        super.onDestroy();
    }
}
