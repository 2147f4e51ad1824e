package com.lorbevex.printer.esc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.lorbevex.idcard.RCardConfig;
import com.lorbevex.start.Board;
import com.lorbevex.start.DeviceStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Printing and queries through EscPosPrinter on board 2290, whose printer is the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EscPosPrinterTest {
    private DeviceStandIn device;
    private final EscPosPrinter printer = EscPosPrinter.getInstance();

    private void open(DeviceStandIn standIn) throws Exception {
        device = standIn;
        Board.printerOn2290(device);
        assertTrue(printer.open());
    }

    @After
    public void close() {
        // The printer is a singleton, so the pacing that the flow-control test changes is put back
        // to 8 ms and 4000 ms here.
        printer.setInterChunkDelayMs(8);
        printer.setFlowControlTimeoutMs(4000);
        printer.close();
        if (device != null) device.close();
        Board.restorePaths();
    }

    @Test
    public void printsTextColumnsQrAndBitmap() throws Exception {
        open(DeviceStandIn.start("printer.py"));
        printer.printText("身份证\n");
        printer.send(EscPosCommands.textColumns2("合计", "12.00", 32));
        printer.sendAll(Arrays.asList(EscPosCommands.qrModel(EscPosCommands.QrModel.MODEL_2), EscPosCommands.qrSize(6),
                EscPosCommands.qrErrorCorrection(EscPosCommands.QrErrorCorrection.M),
                EscPosCommands.qrStore("AB".getBytes(StandardCharsets.US_ASCII)), EscPosCommands.qrPrint()));
        Bitmap bitmap = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixel(0, 0, Color.BLACK);
        bitmap.setPixel(9, 1, Color.BLACK);
        printer.printBitmap(bitmap);
        printer.updateFirmware(new byte[]{(byte) 0xFF, 0x01});
        printer.checkPrinterStatus();
        // Newlines become spaces so that an expected sequence can span record lines.
        String record = device.data().replace('\n', ' ');
        Charset gbk = Charset.forName("GBK");
        assertTrue(record.contains(hex("身份证\n".getBytes(gbk))));
        // 合计 takes four columns and 12.00 takes five, so 23 spaces fill the 32-column line.
        assertTrue(record.contains(hex(("合计" + " ".repeat(23) + "12.00\n").getBytes(gbk))));
        assertTrue(record.contains("1d 28 6b 04 00 31 41 32 00 1d 28 6b 03 00 31 43 06 1d 28 6b 03 00 31 45 31 "
                + "1d 28 6b 05 00 31 50 30 41 42 1d 28 6b 03 00 31 51 30"));
        // This is the bitmap's raster command. It gives the width as (10+7)/8 = 2 bytes and the
        // height as 2, each as a little-endian pair. Row 0 follows with pixel 0 as 0x80, then row
        // 1 with pixel 9 in its second byte as 0x80 >> 1 = 0x40.
        assertTrue(record.contains("1d 76 30 00 02 00 02 00 80 00 00 40"));
        assertTrue(record.contains("1b 23 23 55 50 50 47 00 01 00 00 02 00 00 00 ff 01"));
    }

    @Test
    public void answersStatusAndVendorQueries() throws Exception {
        open(DeviceStandIn.start("printer.py"));
        EscPosStatus status = printer.queryPrinterStatusParsed();
        assertEquals(0x16, status.getRaw());
        assertFalse(status.isOffline() || status.isPaperOut());
        assertTrue(printer.checkPrinterStatus().isReady());
        assertEquals("Stand-in printer V1.0", printer.queryHardwareVersion());
        printer.setPrintSpeed(5);
        byte[] buffer = new byte[64];
        // queryPrintSpeed fills the buffer and returns the count of bytes, and the text echoes the
        // speed set just before.
        int length = printer.queryPrintSpeed(buffer);
        assertEquals("Print Speed: 5", new String(buffer, 0, length, StandardCharsets.US_ASCII));
        printer.openBlackLabel();
        assertTrue(printer.isBlackLabelEnabled());
    }

    @Test
    public void billPrintEchoesTheJobId() throws Exception {
        open(DeviceStandIn.start("printer.py"));
        EscPosPrinter.BillPrintResult result = printer.billPrint(Collections.singletonList(EscPosCommands.text("A\n")), 300, 2000);
        assertTrue(result.isSuccess());
        // The result's id is the job id passed in, 300.
        assertEquals(300, result.id);
    }

    @Test
    public void billPrintReportsPaperOut() throws Exception {
        open(DeviceStandIn.replying("14000c0f"));
        assertEquals(-3, printer.billPrint(Collections.singletonList(EscPosCommands.text("A\n")), 1, 2000).code);
    }

    @Test
    public void xoffHoldsTheJobUntilXonAndWithoutXonDropsItAndTheQueue() throws Exception {
        byte[] job = new byte[300];
        Arrays.fill(job, (byte) 'A');
        // Chunks go out 100 ms apart, and the wait for XON is cut to 300 ms.
        printer.setInterChunkDelayMs(100);
        printer.setFlowControlTimeoutMs(300);
        open(DeviceStandIn.replying("1311"));
        printer.send(job);
        printer.queryRealtimeStatus(1, new byte[1]);
        // With XON arriving, all 300 bytes go out, followed by the DLE EOT 1 query (10 04 01).
        assertEquals(RCardConfig.convertArrayToHex(job) + "100401", device.data());
        printer.close();
        device.close();
        open(DeviceStandIn.replying("13"));
        printer.send(job);
        printer.lineFeed();
        FutureTask<Integer> query = new FutureTask<>(() -> printer.queryRealtimeStatus(1, new byte[1]));
        new Thread(query).start();
        // The query runs on its own thread with a 2-second bound, so a hang fails the test instead
        // of blocking it.
        assertEquals(-1, (int) query.get(2, TimeUnit.SECONDS));
        assertEquals(RCardConfig.convertArrayToHex(Arrays.copyOf(job, 128)), device.data());
    }

    @Test
    public void paperStatusUsesItsOwnBits() {
        // Bit 0x40 counts as paper out only in the reply to DLE EOT 4, and bit 0x08 counts as near
        // end only there too.
        assertTrue(EscPosStatus.fromDleEot(4, 0x40).isPaperOut());
        assertFalse(EscPosStatus.fromDleEot(1, 0x40).isPaperOut());
        assertTrue(EscPosStatus.fromDleEot(4, 0x08).isPaperNearEnd());
        assertFalse(EscPosStatus.fromDleEot(2, 0x08).isPaperNearEnd());
    }

    private static String hex(byte[] bytes) {
        // Adds a space after every pair except the last, so "9a0f" becomes "9a 0f", matching the
        // record's layout.
        return RCardConfig.convertArrayToHex(bytes).replaceAll("(..)(?!$)", "$1 ");
    }
}
