package com.lorbevex.rskdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorbevex.idcard.IDCardReader;
import com.lorbevex.rskdevices.Device2290;
import com.lorbevex.rskdevices.Device6225;
import com.lorbevex.start.Board;
import com.lorbevex.start.DeviceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the screen does, on a board whose ID module is the stand-in at a temporary path. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private DeviceStandIn module;
    private File power;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void onBoard2290() throws Exception {
        module = DeviceStandIn.start("idcard.py");
        power = new File(module.file.getParentFile(), "power");
        Board.use("SM2290", "RS20", "", 34);
        Board.path(Device2290.class, "ttyHS3", module.port);
        Board.path(Device2290.class, "IdPwrEnGpio", power.getPath());
        // The reader is a singleton: chip init is off here, and only the 6225 test turns it on.
        IDCardReader.getInstance().setInitChip(false);
    }

    @After
    public void close() {
        if (controller != null) controller.pause().stop().destroy();
        module.close();
        Board.restorePaths();
    }

    @Test
    public void opensWithViewsBound() {
        open();
        assertEquals("SAM ID：--", text(R.id.samtext));
        assertTrue(activity.findViewById(R.id.btnStart).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.saveCode).getVisibility());
    }

    @Test
    public void readsResidentCardOnceWithAddressPhotoAndBeep() throws Exception {
        card("type=1\nname=张三\nnation=汉\naddress=北京市东城区示例路1号\nid=110101199001011234\n");
        open();
        click(R.id.btnStart);
        await(() -> text(R.id.textSuccessCount).equals("1") && activity.findViewById(R.id.btnStart).isEnabled());
        // The SAM ID appears as two hex pairs joined by a dot, then a dash, a decimal number, a
        // dash and ten digits.
        assertTrue(text(R.id.samtext).matches("SAM ID：\\p{XDigit}{2}\\.\\p{XDigit}{2}-\\d+-\\d{10}"));
        assertTrue(text(R.id.textResult).contains("民族：汉"));
        assertEquals("身份号码：110101199001011234", text(R.id.textIdNumber));
        assertEquals("地址：北京市东城区示例路1号", text(R.id.textAddress));
        assertTrue(text(R.id.textTimeCost).startsWith("本次读卡："));
        assertEquals(102, ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageView)).getDrawable()).getBitmap().getWidth());
        SoundPool sound = ReflectionHelpers.getField(activity, "sound");
        // The beep is checked on the SoundPool that the activity keeps in its "sound" field.
        assertTrue(shadowOf(sound).wasResourcePlayed(R.raw.voice_didi));
    }

    @Test
    public void repeatsResidencePermitWithoutAddressUntilPaused() throws Exception {
        card("type=3\nname=李四\npassNum=H12345678\nid=810000199001011234\n");
        open();
        ((CheckBox) activity.findViewById(R.id.checkRepeat)).setChecked(true);
        click(R.id.btnStart);
        await(() -> Integer.parseInt(text(R.id.textSuccessCount)) >= 2);
        assertTrue(text(R.id.textResult).contains("通行证号码：H12345678"));
        assertEquals(View.GONE, activity.findViewById(R.id.textAddress).getVisibility());
        controller.pause();
        assertEquals("已停止读卡", text(R.id.textResult));
        // Power-down finishes after pause returns, so the node is polled until it reads 0.
        await(() -> read(power).equals("0"));
    }

    @Test
    public void readsPermanentResidentCard() throws Exception {
        card("type=4\ncnName=王五\nenName=WANG WU\nid=930000199001011234\nvisaTimes=01\nrelateCode=1\noldId=110101199001011234\n");
        open();
        click(R.id.btnStart);
        await(() -> text(R.id.textSuccessCount).equals("1"));
        assertTrue(text(R.id.textResult).contains("英文姓名：WANG WU"));
        assertTrue(text(R.id.textResult).contains("既往身份号码：110101199001011234"));
        assertEquals(View.GONE, activity.findViewById(R.id.textAddress).getVisibility());
    }

    @Test
    public void stopPowersTheModuleDown() throws Exception {
        open();
        click(R.id.btnStart);
        // The place-card prompt shows the module is powered and waiting for a card.
        await(() -> text(R.id.textResult).equals("请放置证件"));
        assertEquals("1", read(power));
        click(R.id.btnStop);
        assertEquals("已停止读卡", text(R.id.textResult));
        assertTrue(activity.findViewById(R.id.btnStart).isEnabled());
        await(() -> read(power).equals("0"));
    }

    @Test
    public void countsReadErrorsWhileReading() throws Exception {
        // With card type 9 every read fails, so the fail count rises while reading continues.
        card("type=9\n");
        open();
        click(R.id.btnStart);
        await(() -> !text(R.id.textFailCount).equals("0"));
        assertTrue(text(R.id.textResult).startsWith("读卡失败："));
        // Stop stays enabled because reading continues after a failure.
        assertTrue(activity.findViewById(R.id.btnStop).isEnabled());
    }

    @Test
    public void showsNoPowerWhenTheBoardHasNoNode() {
        // This board has no ID power node, so start shows the no-power message and Start is
        // enabled again.
        Board.use("MT6765", "M8", "", 34);
        open();
        click(R.id.btnStart);
        await(() -> text(R.id.textResult).startsWith("无法上电"));
        assertTrue(activity.findViewById(R.id.btnStart).isEnabled());
    }

    @Test
    public void refusedConfigShowsActivationFailureAndSavesNothing() throws Exception {
        Board.use("SM6225", "RS51", "", 34);
        Board.path(Device6225.class, "ttyHS2", module.port);
        Board.path(Device6225.class, "LdoSys3v3PwrEnGpio", power.getPath());
        Board.path(Device6225.class, "Slr5300PowerEn", power.getPath() + "2");
        // With chip init on, the saveCode box is shown. It is checked here so a saved code would
        // be broadcast, and the test expects none.
        IDCardReader.getInstance().setInitChip(true);
        open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.saveCode).getVisibility());
        ((CheckBox) activity.findViewById(R.id.saveCode)).setChecked(true);
        click(R.id.btnStart);
        await(() -> text(R.id.textResult).startsWith("模块激活失败"));
        assertEquals("SAM ID：--", text(R.id.samtext));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
    }

    private void open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void card(String lines) throws Exception {
        // The fixed SAM line comes first, so every card file gives the same SAM ID.
        Files.write(module.file.toPath(), ("sam=05000100a0860100d2040000ffffffff\n" + lines).getBytes(StandardCharsets.UTF_8));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // A missing node reads as "", so await keeps polling instead of throwing.
            return "";
        }
    }

    /** Runs the main looper, whose clock the reader's timing reads, until the condition holds. */
    private static void await(BooleanSupplier condition) {
        // The 15-second bound is wall-clock time. Each pass advances the looper clock 50 ms and
        // sleeps 20 ms so the reader's own thread gets to run.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Checked once more so that a timeout fails with the condition still false.
        assertTrue(condition.getAsBoolean());
    }
}
