package com.lorbevex.start;

import com.lorbevex.idcard.RCardConfig;
import com.lorbevex.psam.PsamUtil;
import com.lorbevex.psam.Zg690Codes;
import com.lorbevex.psam.Zg690Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** README example (./start.sh psam): resets a PSAM slot and sends an APDU, then the same through Zg690Util. */
@RunWith(RobolectricTestRunner.class)
public class PsamExample {
    private static final byte[] GET_CHALLENGE = {0x00, (byte) 0x84, 0x00, 0x00, 0x08};

    @Test
    public void run() {
        Board.fromStart();
        PsamUtil psam = PsamUtil.getInstance();
        psam.setDebug(false);
        System.out.println("PsamUtil open: " + psam.open());
        byte[] buffer = new byte[64];
        int len = psam.IccReset(1, buffer, buffer.length);
        System.out.println("PsamUtil ATR: " + hex(buffer, len));
        len = psam.IccCommand(1, GET_CHALLENGE, GET_CHALLENGE.length, buffer, buffer.length);
        System.out.println("PsamUtil GET CHALLENGE: " + hex(buffer, len));
        psam.close();

        Zg690Util zg690 = Zg690Util.getInstance();
        zg690.setDebug(false);
        System.out.println("Zg690 open: " + zg690.open());
        int[] length = new int[1];
        int status = zg690.iccReset(Zg690Codes.SLOT_SAM1, Zg690Codes.VOL_3V, buffer, length);
        System.out.println("Zg690 reset SAM1: " + Zg690Codes.desc(status) + " ATR " + hex(buffer, length[0]));
        status = zg690.iccCommand(Zg690Codes.SLOT_SAM1, GET_CHALLENGE, GET_CHALLENGE.length, buffer, length);
        System.out.println("Zg690 GET CHALLENGE: " + Zg690Codes.desc(status) + " " + hex(buffer, length[0]));
        status = zg690.iccReset(Zg690Codes.SLOT_USER, Zg690Codes.VOL_3V, buffer, length);
        System.out.println("Zg690 reset user slot: " + Zg690Codes.desc(status));
        zg690.close();
    }

    private static String hex(byte[] data, int len) {
        return RCardConfig.convertArrayToHex(Arrays.copyOf(data, Math.max(len, 0)));
    }
}
