package com.lorbevex.printer.esc;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Turns a bitmap into ESC/POS raster data: one bit a pixel, most significant bit first, set for
 * dark pixels, each row padded to whole bytes.
 */
public final class EscPosBitmapUtils {
    private EscPosBitmapUtils() {}

    public static final class RasterImage {
        public final byte[] data;
        public final int widthBytes;
        public final int height;

        RasterImage(byte[] data, int widthBytes, int height) {
            this.data = data;
            this.widthBytes = widthBytes;
            this.height = height;
        }
    }

    /** A pixel is dark when it is mostly opaque and its luminance is below half. Null gives null. */
    public static RasterImage toRasterImage(Bitmap bmp) {
        if (bmp == null) return null;
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int widthBytes = (width + 7) / 8;
        byte[] data = new byte[widthBytes * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = bmp.getPixel(x, y);
                int luminance = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
                if (Color.alpha(c) >= 128 && luminance < 128) {
                    data[y * widthBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return new RasterImage(data, widthBytes, height);
    }
}
