/*
 * Stand-in for the ZKTeco WLT photo decoder, a native library that cannot be rebuilt: it spreads
 * the card's own photo bytes over the BGR buffer, which gives a plain image, not the portrait.
 */
package com.zkteco.android.IDReader;

public final class WLTService {
    public static final int imgLength = IDPhotoHelper.WIDTH * IDPhotoHelper.HEIGHT * 3;

    private WLTService() {
    }

    public static int wlt2Bmp(byte[] wlt, byte[] bgr) {
        if (wlt.length == 0 || bgr.length < imgLength) return 0;
        for (int i = 0; i < imgLength; i++) bgr[i] = wlt[i % wlt.length];
        return 1;
    }
}
