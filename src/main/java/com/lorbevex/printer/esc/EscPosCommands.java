package com.lorbevex.printer.esc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Helpers per costruire comandi ESC/POS (byte[]), senza dipendenze da Android (tranne Bitmap/Base64).
 */
public final class EscPosCommands {

    private EscPosCommands() {}

    private static final byte ESC = 0x1B;
    private static final byte GS  = 0x1D;
    private static final byte DLE = 0x10;
    private static final byte EOT = 0x04;

    // -------------------------
    // Core
    // -------------------------
    public static byte[] init() {
        return new byte[]{ESC, 0x40};
    }

    public enum Align { LEFT(0), CENTER(1), RIGHT(2); private final int v; Align(int v){this.v=v;} public int value(){return v;} }

    /** ESC a n */
    public static byte[] setAlign(Align align) {
        return new byte[]{ESC, 0x61, (byte) align.value()};
    }

    public enum Font { FONT_A(0), FONT_B(1); private final int v; Font(int v){this.v=v;} public int value(){return v;} }

    /** ESC M n */
    public static byte[] selectFont(Font font) {
        return new byte[]{ESC, 0x4D, (byte) font.value()};
    }

    /** GS ! n (width/height: 1..8) */
    public static byte[] setFontSize(int width, int height) {
        int w = clamp(width, 1, 8) - 1;
        int h = clamp(height, 1, 8) - 1;
        int n = (w << 4) | h;
        return new byte[]{GS, 0x21, (byte) n};
    }

    /** ESC 2 */
    public static byte[] setLineSpacingDefault() {
        return new byte[]{ESC, 0x32};
    }

    /** ESC 3 n (n in dots). */
    public static byte[] setLineSpacing(int dots) {
        return new byte[]{ESC, 0x33, (byte) dots};
    }

    /** ESC d n (feed n righe). */
    public static byte[] feedLines(int lines) {
        return new byte[]{ESC, 0x64, (byte) lines};
    }

    /** ESC J n (feed in dots). */
    public static byte[] feedDots(int dots) {
        return new byte[]{ESC, 0x4A, (byte) dots};
    }

    /** HT 09 (Horizontal Tab). */
    public static byte[] horizontalTab() {
        return new byte[]{0x09};
    }

    /**
     * Imposta TAB a colonne specifiche (ESC D ...).
     * Formato: ESC D n1 n2 ... 00
     */
    public static byte[] setTabs(int... cols) {
        if (cols == null || cols.length == 0) return new byte[]{};
        byte[] out = new byte[2 + cols.length + 1];
        out[0] = ESC;
        out[1] = 0x44; // 'D'
        for (int i = 0; i < cols.length; i++) out[2 + i] = (byte) cols[i];
        out[out.length - 1] = 0x00;
        return out;
    }

    /** ESC D 00: clears every tab position. */
    public static byte[] cancelTabs() {
        return new byte[]{ESC, 0x44, 0x00};
    }

    /**
     * Taglio carta full: non supportato, ritorna array vuoto.
     */
    public static byte[] cutFull() {
        return new byte[]{};
    }

    /**
     * Taglio carta parziale: non supportato, ritorna array vuoto.
     */
    public static byte[] cutPartial() {
        return new byte[]{};
    }


    public enum HriPosition { NONE(0), ABOVE(1), BELOW(2), BOTH(3); private final int v; HriPosition(int v){this.v=v;} public int value(){return v;} }

    /** GS H n */
    public static byte[] setHriPosition(HriPosition pos) {
        return new byte[]{GS, 0x48, (byte) pos.value()};
    }

    public enum HriFont { FONT_A(0), FONT_B(1); private final int v; HriFont(int v){this.v=v;} public int value(){return v;} }

    /** GS f n */
    public static byte[] setHriFont(HriFont font) {
        return new byte[]{GS, 0x66, (byte) font.value()};
    }

    /** GS h n */
    public static byte[] setBarcodeHeight(int h) {
        return new byte[]{GS, 0x68, (byte) h};
    }

    /** GS w n (moltiplicatore larghezza modulo). */
    public static byte[] setBarcodeWidth(int w) {
        return new byte[]{GS, 0x77, (byte) w};
    }

    public enum BarcodeType { UPC_A(65), UPC_E(66), EAN13(67), EAN8(68), CODE39(69), ITF(70), CODABAR(71), CODE93(72), CODE128(73); private final int v; BarcodeType(int v){this.v=v;} public int value(){return v;} }

    /** Barcode con lunghezza esplicita: GS k m n [data] */
    public static byte[] barcode(BarcodeType type, byte[] ascii) {
        byte[] cmd = new byte[]{GS, 0x6B, (byte) type.value(), (byte) ascii.length};
        return concat(cmd, ascii);
    }

    public enum QrModel { MODEL_1(49), MODEL_2(50), MICRO(51); private final int v; QrModel(int v){this.v=v;} public int value(){return v;} }

    public enum QrErrorCorrection { L(48), M(49), Q(50), H(51); private final int v; QrErrorCorrection(int v){this.v=v;} public int value(){return v;} }

    /** GS ( k 04 00 31 41 n 00 */
    public static byte[] qrModel(QrModel model) {
        return new byte[]{GS, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, (byte) model.value(), 0x00};
    }

    /** GS ( k 03 00 31 43 n (module size in dots) */
    public static byte[] qrSize(int size) {
        return new byte[]{GS, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, (byte) size};
    }

    /** GS ( k 03 00 31 45 n */
    public static byte[] qrErrorCorrection(QrErrorCorrection ec) {
        return new byte[]{GS, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, (byte) ec.value()};
    }

    /** GS ( k pL pH 31 50 30 [data]: stores the data in the symbol area. */
    public static byte[] qrStore(byte[] ascii) {
        int storeLen = ascii.length + 3;
        return concat(
                new byte[]{GS, 0x28, 0x6B, (byte) storeLen, (byte) (storeLen >> 8), 0x31, 0x50, 0x30}, ascii);
    }

    /** GS ( k 03 00 31 51 30: prints the stored symbol. */
    public static byte[] qrPrint() {
        return new byte[]{GS, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30};
    }

    // -------------------------
    // Immagini/bitmap
    // -------------------------
    public static byte[] rasterImage(byte[] rasterData, int widthBytes, int heightDots) {
        if (rasterData == null || rasterData.length == 0) return new byte[0];
        // GS v 0 m xL xH yL yH, normal size
        return concat(
                new byte[]{GS, 0x76, 0x30, 0x00, (byte) widthBytes, (byte) (widthBytes >> 8), (byte) heightDots, (byte) (heightDots >> 8)}, rasterData
        );
    }

    /** Bitmap -> raster. Se la conversione non produce dati, ritorna vuoto. */
    public static byte[] printerBitmap(Bitmap bmp) {
        EscPosBitmapUtils.RasterImage img = EscPosBitmapUtils.toRasterImage(bmp);
        if (img == null || img.data.length == 0) return new byte[0];
        return rasterImage(img.data, img.widthBytes, img.height);
    }


    // -------------------------
    // Controllo carta / porta
    // -------------------------
    /** CR 0D */
    public static byte[] carriageReturn() {
        return new byte[]{0x0D};
    }

    /** ESC p pin on_time off_time */
    public static byte[] cashDrawerPulse(int pin, int onTimeMs, int offTimeMs) {
        // ESC p m t1 t2
        return new byte[]{ESC, 0x70, (byte) pin, (byte) onTimeMs, (byte) offTimeMs};
    }


    // -------------------------
    // FORM / CONFIG
    // -------------------------


    /** ESC ## PCLR n: n=1 clears the paper-out status. */
    public static byte[] paperOutClear(boolean enabled) {
        return vendor("PCLR", enabled ? 1 : 0);
    }

    /** GS g m n */
    public static byte[] getWorkLength(int lines) {
        return new byte[]{GS, 0x67, 0x6D , (byte) lines};
    }

    // -------------------------
    // Status realtime (DLE EOT)
    // -------------------------
    public static byte[] realtimeStatus(int n) {
        return new byte[]{DLE, EOT, (byte) n};
    }

    public static byte[] statusPrinter()     { return realtimeStatus(1); }
    public static byte[] statusOffline()     { return realtimeStatus(2); }
    public static byte[] statusError()       { return realtimeStatus(3); }
    public static byte[] statusPaper()       { return realtimeStatus(4); }

    // -------------------------
    // Transmit status (GS r n)
    // -------------------------
    public static byte[] transmitStatus(int n) {
        return new byte[]{GS, 0x72, (byte) n};
    }

    public static byte[] transmitPaperSensor() { return transmitStatus(1); }
    public static byte[] transmitCashDrawer()  { return transmitStatus(2); }

    // -------------------------
    // Codepage / caratteri
    // -------------------------
    /** ESC t n (ESC/POS character code page). */
    public static byte[] selectCodePage(int n) {
        return new byte[]{ESC, 0x74, (byte) n};
    }

    /** ESC R n (International character set). */
    public static byte[] selectInternationalCharset(int n) {
        return new byte[]{ESC, 0x52, (byte) n};
    }

    /** Underline: ESC - n (0,1,2). */
    public static byte[] setUnderline(int n) {
        return new byte[]{ESC, 0x2D, (byte) n};
    }

    /** Spaziatura caratteri: ESC SP n (n = extra spacing in dots)  */
    public static byte[] setCharSpacing(int n) {
        return new byte[]{ESC, 0x20, (byte) n};
    }


    // -------------------------
    // Helpers non supportati: ritornano array vuoti
    // -------------------------
    public static byte[] setSmoothing(boolean on) {
        // Non esiste; ignoriamo
        return new byte[]{};
    }

    public static byte[] setBold(boolean on) {
        // ESC E n (bold). Non previsto
        return new byte[]{};
    }

    public static byte[] setDoubleStrike(boolean on) {
        // ESC dipende modello; evitiamo
        return new byte[]{};
    }

    /** LF 0A */
    public static byte[] lineFeed() {
        return new byte[]{0x0A};
    }


    /** ESC $ nL nH */
    public static byte[] setAbsolutePosition(int dots) {
        return new byte[]{ESC, 0x24, (byte) dots, (byte) (dots >> 8)};
    }

    /** ESC \ nL nH (dots may be negative) */
    public static byte[] setRelativePosition(int dots) {
        return new byte[]{ESC, 0x5C, (byte) dots, (byte) (dots >> 8)};
    }

    /** GS B S + job id (4 bytes, big endian), the id the printer sends back after the job. */
    public static byte[] billJobHeader(int jobId) {
        return new byte[]{GS, 0x42, 0x53, (byte) (jobId >> 24), (byte) (jobId >> 16), (byte) (jobId >> 8), (byte) jobId};
    }

    /** GS B E: the printer answers 1D 42 45 + job id, or 14 00 0C 0F when out of paper. */
    public static byte[] billJobEnd() {
        return new byte[]{GS, 0x42, 0x45};
    }

    /** Testo con colonne allineate (padding + align). */
    public static byte[] textColumns(String[] values, int[] widths, Align[] aligns) {
        return textColumns(values, widths, aligns, Charset.forName("GBK"));
    }

    /**
     * Testo con colonne allineate: implementazione integrata (padding + align).
     * - widths: larghezza colonna in caratteri
     * - aligns: LEFT/CENTER/RIGHT per ogni colonna (opzionale, default LEFT)
     */
    public static byte[] textColumns(String[] values, int[] widths, Align[] aligns, Charset cs) {
        if (values == null || widths == null || values.length == 0 || values.length != widths.length) {
            return new byte[]{};
        }

        Charset use = (cs != null) ? cs : Charset.forName("GBK");

        StringBuilder line = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            String v = values[i] == null ? "" : values[i];
            Align a = (aligns != null && i < aligns.length && aligns[i] != null) ? aligns[i] : Align.LEFT;
            line.append(formatColumn(v, widths[i], a));
        }
        line.append('\n');

        // text(String, Charset) fa già String.getBytes(charset).
        return text(line.toString(), use);
    }

    /**
     * Due colonne allineate (es: "Qta" a sinistra e "€ 12.00" a destra).
     * @param col1 testo colonna 1 (allineato a sinistra)
     * @param col2 testo colonna 2 (allineato a destra)
     * @param width larghezza totale riga (tipo 32/48 caratteri)
     */
    public static byte[] textColumns2(String col1, String col2, int width) {
        return textColumns2(col1, col2, width, Charset.forName("GBK"));
    }

    public static byte[] textColumns2(String col1, String col2, int width, Charset cs) {
        int right = displayWidth(col2 == null ? "" : col2);
        int left = Math.max(1, width - right);

        return textColumns(
                new String[]{ col1, col2 },
                new int[]{ left, right },
                new Align[]{ Align.LEFT, Align.RIGHT },
                cs
        );
    }

    /**
     * Tre colonne allineate (sx / centro / dx).
     * Esempio:
     *  col1=LEFT, col2=CENTER, col3=RIGHT
     */
    public static byte[] textColumns3(
            String col1, String col2, String col3,
            int w1, int w2, int w3
    ) {
        return textColumns(
                new String[]{ col1, col2, col3 },
                new int[]{ w1, w2, w3 },
                new Align[]{ Align.LEFT, Align.CENTER, Align.RIGHT }
        );
    }

    public static byte[] textColumns3(
            String col1, String col2, String col3,
            int w1, int w2, int w3,
            Align[] aligns,
            Charset cs
    ) {
        return textColumns(
                new String[]{ col1, col2, col3 },
                new int[]{ w1, w2, w3 },
                aligns,
                cs
        );
    }

    /**
     * Quattro colonne allineate.
     * Esempio tipico POS:
     *   "Pane" | "2" | "€" | " 1.20"
     *
     * Allineamenti default:
     *   col1 LEFT, col2 LEFT, col3 RIGHT, col4 RIGHT  (tipo: q.tà, euro)
     */
    public static byte[] textColumns4(
            String col1, String col2, String col3, String col4,
            int w1, int w2, int w3, int w4
    ) {
        return textColumns(
                new String[]{ col1, col2, col3, col4 },
                new int[]{ w1, w2, w3, w4 },
                new Align[]{ Align.LEFT, Align.LEFT, Align.RIGHT, Align.RIGHT }
        );
    }

    /**
     * Quattro colonne allineate con allineamenti custom.
     */
    public static byte[] textColumns4(
            String col1, String col2, String col3, String col4,
            int w1, int w2, int w3, int w4,
            Align[] aligns,
            Charset cs
    ) {
        return textColumns(
                new String[]{ col1, col2, col3, col4 },
                new int[]{ w1, w2, w3, w4 },
                aligns,
                cs
        );
    }

    /* ===================== helpers ===================== */

    private static String formatColumn(String s, int width, Align align) {
        if (width <= 0) return "";

        int need = displayWidth(s);
        if (need >= width) {
            // taglio “safe” rispetto alla larghezza display
            return truncateToWidth(s, width);
        }

        int padTotal = width - need;
        switch (align) {
            case RIGHT: {
                return spaces(padTotal) + s;
            }
            case CENTER: {
                int left = padTotal / 2;
                int right = padTotal - left;
                return spaces(left) + s + spaces(right);
            }
            case LEFT:
            default: {
                return s + spaces(padTotal);
            }
        }
    }

    /** Width “grezza”: ASCII=1, non-ASCII=2 (utile con €, accenti, ecc.) */
    private static int displayWidth(String s) {
        if (s == null) return 0;
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            w += (c <= 0x7F) ? 1 : 2;
        }
        return w;
    }

    private static String truncateToWidth(String s, int width) {
        StringBuilder out = new StringBuilder();
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int cw = (c <= 0x7F) ? 1 : 2;
            if (w + cw > width) break;
            out.append(c);
            w += cw;
        }
        return out.toString();
    }

    private static String spaces(int n) {
        if (n <= 0) return "";
        char[] a = new char[n];
        for (int i = 0; i < n; i++) a[i] = ' ';
        return new String(a);
    }
    // -------------------------
    // Text
    // -------------------------
    public static byte[] text(String s) {
        try {
            return text(s, Charset.forName("GBK"));
        } catch (Exception e) {
            return text(s, StandardCharsets.UTF_8);
        }
    }

    public static byte[] textUtf8(String s) {
        return text(s, StandardCharsets.UTF_8);
    }

    public static byte[] text(String s, Charset cs) {
        if (s == null) return new byte[0];
        return s.getBytes(cs);
    }

    // -------------------------
    // Utils
    // -------------------------
    public static byte[] concat(byte[]... parts) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (byte[] p : parts) {
                if (p == null || p.length <= 0) continue;
                out.write(p);
            }
            return out.toByteArray();
        } catch (Exception e) {
            return new byte[0];
        }
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private static byte[] intToBytesLittle(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    /** Vendor command: ESC "##" + four letters, as in firmwareUpdateHeader, then any argument bytes. */
    private static byte[] vendor(String name, int... args) {
        byte[] out = new byte[7 + args.length];
        out[0] = ESC; out[1] = 0x23; out[2] = 0x23;
        for (int i = 0; i < 4; i++) out[3 + i] = (byte) name.charAt(i);
        for (int i = 0; i < args.length; i++) out[7 + i] = (byte) args[i];
        return out;
    }

    /** ESC ## SPDG: the printer answers its print speed as text. */
    public static byte[] getPrintSpeed() {
        return vendor("SPDG");
    }

    /** Header aggiornamento firmware: ESC "##UPPG" + dimensione + versione (little endian, 4 byte ciascuno). */
    public static byte[] firmwareUpdateHeader(int firmBinarySize, int version) {
        byte[] out = new byte[15];
        out[0] = ESC; out[1] = 0x23; out[2] = 0x23; out[3] = 0x55; out[4] = 0x50; out[5] = 0x50; out[6] = 0x47;
        System.arraycopy(intToBytesLittle(firmBinarySize), 0, out, 7, 4);
        System.arraycopy(intToBytesLittle(version), 0, out, 11, 4);
        return out;
    }

    public static byte[] printerBase64(String base64) {
        if (base64 == null || base64.trim().isEmpty()) return new byte[0];
        try {
            String b64 = base64.trim();
            if (b64.startsWith("data:image")) {
                String[] parts = b64.split(",", 2);
                if (parts.length == 2) b64 = parts[1];
            }

            byte[] imgBytes = Base64.decode(b64, Base64.NO_WRAP);
            Bitmap bmp = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
            return printerBitmap(bmp);
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /** ESC ## BLKO: black label mode on. */
    public static byte[] openBlackLabel() {
        return vendor("BLKO");
    }

    /** ESC ## BLKC: black label mode off. */
    public static byte[] closeBlackLabel() {
        return vendor("BLKC");
    }

    public static byte[] checkBlackLabel() {
        // GS FF (0x1D 0x0C)
        return new byte[]{GS, 0x0C};
    }

    /** ESC ## BLKQ: the printer answers "Black Label: Enable" or "Black Label: Disable". */
    public static byte[] blackLabelStatusQuery() {
        return vendor("BLKQ");
    }

    /** ESC ## HVER: the printer answers its hardware version as text. */
    public static byte[] getHardwareVersion() {
        return vendor("HVER");
    }

    /** ESC ## CONG: the printer answers its print concentration as text. */
    public static byte[] getPrintConcentration() {
        return vendor("CONG");
    }

    /** ESC ## CONS n */
    public static byte[] setPrintConcentration(int value) {
        return vendor("CONS", value);
    }

    /** ESC ## SPDS n */
    public static byte[] setPrintSpeed(int value) {
        return vendor("SPDS", value);
    }

    /** GS B n: white on black. */
    public static byte[] setInvert(boolean enabled) {
        return new byte[]{GS, 0x42, (byte) (enabled ? 1 : 0)};
    }

    /** ESC { n */
    public static byte[] setUpsideDown(boolean enabled) {
        return new byte[]{ESC, 0x7B, (byte) (enabled ? 1 : 0)};
    }


    /** ESC V n: 90 degrees clockwise. */
    public static byte[] setRotate(boolean enabled) {
        return new byte[]{ESC, 0x56, (byte) (enabled ? 1 : 0)};
    }

    /** GS L nL nH */
    public static byte[] setLeftMargin(int dots) {
        return new byte[]{GS, 0x4C, (byte) dots, (byte) (dots >> 8)};
    }

    /** GS W nL nH */
    public static byte[] setPrintAreaWidth(int dots) {
        return new byte[]{GS, 0x57, (byte) dots, (byte) (dots >> 8)};
    }
}
