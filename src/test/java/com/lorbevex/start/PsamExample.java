/*
 * Runs two PSAM paths one after the other, first PsamUtil and then Zg690Util, each opened, used
 * and closed before the next. PsamUtil resets slot 1 and sends GET CHALLENGE. Zg690 resets SAM1,
 * repeats the challenge and resets the user slot. It then works through the contactless card:
 * open, find, authenticate block 4, write and read it back, and a failing authentication. One
 * 64-byte buffer serves every reply, and each call overwrites it.
 */
package com.lorbevex.start;

import com.lorbevex.idcard.RCardConfig;
import com.lorbevex.psam.PsamUtil;
import com.lorbevex.psam.Zg690Codes;
import com.lorbevex.psam.Zg690Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** README example (./start.sh psam): resets a PSAM slot and sends an APDU, then the same through Zg690Util
 * and Zg690's contactless card: find it, authenticate block 4, write and read it back, a wrong key. */
@RunWith(RobolectricTestRunner.class)
public class PsamExample {
    /**
     * ISO 7816-4 GET CHALLENGE: CLA 00, INS 84, P1 and P2 00, Le 08, asking the card for 8 bytes.
     */
    private static final byte[] GET_CHALLENGE = {0x00, (byte) 0x84, 0x00, 0x00, 0x08};

    @Test
    public void run() {
        Board.fromStart();
        PsamUtil psam = PsamUtil.getInstance();
        psam.setDebug(false);
        System.out.println("PsamUtil open: " + psam.open());
        byte[] buffer = new byte[64];
        // Returns the ATR length written into buffer, and hex cuts the buffer to that length.
        int len = psam.IccReset(1, buffer, buffer.length);
        System.out.println("PsamUtil ATR: " + hex(buffer, len));
        len = psam.IccCommand(1, GET_CHALLENGE, GET_CHALLENGE.length, buffer, buffer.length);
        System.out.println("PsamUtil GET CHALLENGE: " + hex(buffer, len));
        psam.close();

        Zg690Util zg690 = Zg690Util.getInstance();
        zg690.setDebug(false);
        System.out.println("Zg690 open: " + zg690.open());
        // One-element out-parameter: each Zg690 call stores its reply length in length[0], which
        // the following hex call reads.
        int[] length = new int[1];
        int status = zg690.iccReset(Zg690Codes.SLOT_SAM1, Zg690Codes.VOL_3V, buffer, length);
        System.out.println("Zg690 reset SAM1: " + Zg690Codes.desc(status) + " ATR " + hex(buffer, length[0]));
        status = zg690.iccCommand(Zg690Codes.SLOT_SAM1, GET_CHALLENGE, GET_CHALLENGE.length, buffer, length);
        System.out.println("Zg690 GET CHALLENGE: " + Zg690Codes.desc(status) + " " + hex(buffer, length[0]));
        status = zg690.iccReset(Zg690Codes.SLOT_USER, Zg690Codes.VOL_3V, buffer, length);
        System.out.println("Zg690 reset user slot: " + Zg690Codes.desc(status));
        byte[] type = new byte[1], uid = new byte[10], block = new byte[16];
        zg690.piccOpen();
        // Fills type's one byte and up to 10 UID bytes, with length[0] holding the UID length used
        // by the next print.
        status = zg690.piccCheck((byte) 0, type, uid, length);
        System.out.println("Zg690 find card: " + Zg690Codes.desc(status) + " type " + hex(type, 1) + " UID " + hex(uid, length[0]));
        // Six 0xFF bytes make the key. The text is exactly 16 ASCII characters, one full 16-byte
        // block.
        byte[] key = {-1, -1, -1, -1, -1, -1}, data = "lorbevex block 4".getBytes();
        // 0x60 selects key A. Block 4 is authenticated with the found UID before it is written and
        // read.
        System.out.println("Zg690 key A, block 4: " + Zg690Codes.desc(zg690.piccM1Authority((byte) 0x60, (byte) 4, uid, key, 6)));
        System.out.println("Zg690 write block 4: " + Zg690Codes.desc(zg690.piccM1WriteBlock((byte) 4, data, 16)) + " " + hex(data, 16));
        status = zg690.piccM1ReadBlock((byte) 4, block, length);
        System.out.println("Zg690 read block 4: " + Zg690Codes.desc(status) + " " + hex(block, length[0]));
        // A different key for the same block shows the status of a failed authentication.
        System.out.println("Zg690 wrong key A: " + Zg690Codes.desc(zg690.piccM1Authority((byte) 0x60, (byte) 4, uid, new byte[6], 6)));
        zg690.piccClose();
        zg690.close();
    }

    /**
     * Copies the first len bytes, and Math.max turns a negative length from a failed call into an
     * empty copy instead of a NegativeArraySizeException.
     */
    private static String hex(byte[] data, int len) {
        return RCardConfig.convertArrayToHex(Arrays.copyOf(data, Math.max(len, 0)));
    }
}
