/* Stand-in for the ZKTeco SDK (not served): turns a 102x126 BGR buffer into a bitmap. */
package com.zkteco.android.IDReader;

import android.graphics.Bitmap;
import android.graphics.Color;

public final class IDPhotoHelper {
    static final int WIDTH = 102;
    static final int HEIGHT = 126;

    private IDPhotoHelper() {
    }

    public static Bitmap Bgr2Bitmap(byte[] bgr) {
        int[] colors = new int[WIDTH * HEIGHT];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = Color.rgb(bgr[i * 3 + 2] & 0xff, bgr[i * 3 + 1] & 0xff, bgr[i * 3] & 0xff);
        }
        return Bitmap.createBitmap(colors, WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
    }
}
