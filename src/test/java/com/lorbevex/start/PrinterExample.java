/*
 * Runs one printing session in a fixed order: the board is set up, then the shared printer is
 * opened and initialised. Text, a two-column line, a QR code and a bitmap follow, then three
 * queries whose answers are printed.
 */
package com.lorbevex.start;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.lorbevex.printer.esc.EscPosCommands;
import com.lorbevex.printer.esc.EscPosPrinter;
import com.lorbevex.printer.esc.EscPosStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** README example (./start.sh printer): a text line, columns, a QR code and a bitmap, then the status, version and work length. */
@RunWith(RobolectricTestRunner.class)
public class PrinterExample {
    @Test
    public void print() {
        Board.fromStart();
        EscPosPrinter printer = EscPosPrinter.getInstance();
        System.out.println("open: " + printer.open());
        printer.init();
        printer.printText("身份证阅读器\n");
        printer.send(EscPosCommands.textColumns2("合计", "12.00", 32));
        // The QR commands go in this order: model, module size, error correction, store the data,
        // then print, which prints the symbol from the stored data.
        printer.sendAll(Arrays.asList(
                EscPosCommands.qrModel(EscPosCommands.QrModel.MODEL_2),
                EscPosCommands.qrSize(6),
                EscPosCommands.qrErrorCorrection(EscPosCommands.QrErrorCorrection.M),
                EscPosCommands.qrStore("110101199001011234".getBytes(StandardCharsets.US_ASCII)),
                EscPosCommands.qrPrint()));
        // Columns 0 to 3 are black and 4 to 15 white in both rows, so the bitmap prints as a
        // 4-dot-wide black bar two dots high.
        Bitmap bitmap = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 2; y++) bitmap.setPixel(x, y, x < 4 ? Color.BLACK : Color.WHITE);
        }
        printer.printBitmap(bitmap);
        // A null status means the printer gave no reply, and the ternary prints that instead of
        // dereferencing it.
        EscPosStatus status = printer.queryPrinterStatusParsed();
        System.out.println(status == null ? "status: no reply"
                : "status: 0x" + Integer.toHexString(status.getRaw()) + " offline=" + status.isOffline() + " paperOut=" + status.isPaperOut());
        System.out.println("hardware version: " + printer.queryHardwareVersion());
        byte[] buffer = new byte[64];
        // A negative count from queryWorkLength is clamped to 0, so the line shows an empty reply
        // instead of new String throwing.
        System.out.println("GS g m reply: " + new String(buffer, 0, Math.max(printer.queryWorkLength(0, buffer, 500), 0)));
        printer.close();
    }
}
