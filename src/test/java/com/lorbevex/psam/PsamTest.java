package com.lorbevex.psam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorbevex.idcard.RCardConfig;
import com.lorbevex.start.Board;
import com.lorbevex.start.DeviceStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** PsamUtil and Zg690Util on board 2290, whose printer serial path leads to the module stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PsamTest {
    /**
     * The ISO 7816 GET CHALLENGE command, which asks the card for 8 random bytes.
     */
    private static final byte[] GET_CHALLENGE = {0x00, (byte) 0x84, 0x00, 0x00, 0x08};
    private DeviceStandIn device;
    private final byte[] buffer = new byte[64];

    private void on(DeviceStandIn standIn) {
        device = standIn;
        Board.printerOn2290(device);
    }

    private Zg690Util zg690On(DeviceStandIn standIn) {
        on(standIn);
        Zg690Util zg690 = Zg690Util.getInstance();
        zg690.setDebug(false);
        assertEquals(0, zg690.open());
        return zg690;
    }

    @After
    public void close() {
        if (device != null) device.close();
        Board.restorePaths();
    }

    @Test
    public void psamUtilSendsResetCommandAndCloseFrames() throws Exception {
        on(DeviceStandIn.start("psam.py"));
        PsamUtil psam = PsamUtil.getInstance();
        assertEquals(0, psam.open());
        // IccReset returns the length of the reset answer, 9 bytes here.
        assertEquals("3b65000053414d3101", hex(psam.IccReset(1, buffer, buffer.length)));
        int length = psam.IccCommand(1, GET_CHALLENGE, GET_CHALLENGE.length, buffer, buffer.length);
        // The card returns eight random bytes, so any 16 hex digits are accepted, followed by the
        // status 9000.
        assertTrue(hex(length).matches("\\p{XDigit}{16}9000"));
        assertEquals("9000", hex(psam.IcClose(1, buffer, buffer.length)));
        assertEquals("3b80800101", hex(psam.PiccReset(buffer, buffer.length)));
        assertEquals("9000", hex(psam.PiccCommand(new byte[]{0x00, (byte) 0xA4, 0x04, 0x00}, 4, buffer, buffer.length)));
        psam.close();
        String log = device.data();
        assertTrue(log.contains("1b 23 23 50 53 52 54 01 00 -> "));
        // The logged frame carries slot 1, the command length 5 and then the GET_CHALLENGE bytes.
        assertTrue(log.contains("1b 23 23 50 53 41 4d 01 05 00 84 00 00 08 -> "));
        assertTrue(log.contains("1b 23 23 50 53 43 4c 01 -> "));
        assertTrue(log.contains("1b 23 23 50 43 52 54 00 -> "));
        assertTrue(log.contains("1b 23 23 50 43 4d 44 04 00 a4 04 00 -> "));
    }

    @Test
    public void zg690FramesCarryTheirChecksumAndStatus() throws Exception {
        Zg690Util zg690 = zg690On(DeviceStandIn.start("psam.py"));
        int[] length = new int[1];
        assertEquals(0, zg690.iccReset(Zg690Codes.SLOT_SAM1, Zg690Codes.VOL_3V, buffer, length));
        assertEquals("3b65000053414d3101", hex(length[0]));
        assertEquals(0, zg690.iccCommand(Zg690Codes.SLOT_SAM1, GET_CHALLENGE, GET_CHALLENGE.length, buffer, length));
        assertTrue(hex(length[0]).matches("\\p{XDigit}{16}9000"));
        // SAM2 was never reset, so the command gets a status described as no card having been
        // reset.
        int status = zg690.iccCommand(Zg690Codes.SLOT_SAM2, GET_CHALLENGE, GET_CHALLENGE.length, buffer, length);
        assertEquals("没有复位卡片", Zg690Codes.desc(status));
        // Resetting the user slot gets a status described as a card-state mismatch.
        assertEquals("卡片状态不符", Zg690Codes.desc(zg690.iccReset(Zg690Codes.SLOT_USER, Zg690Codes.VOL_3V, buffer, length)));
        zg690.close();
        String log = device.data();
        // One full exchange as logged: the frame sent, then the reply, whose data begins with the
        // 3b of the reset answer.
        assertTrue(log.contains("02 03 02 00 02 01 02 00 -> 02 03 02 00 0b 00 09 3b"));
    }

    @Test
    public void zg690FindsAuthenticatesWritesAndReadsBackTheContactlessCard() throws Exception {
        Zg690Util zg690 = zg690On(DeviceStandIn.start("psam.py"));
        byte[] type = new byte[1], uid = new byte[10], key = {-1, -1, -1, -1, -1, -1};
        int[] length = new int[1];
        // Before piccOpen, no card is found.
        assertEquals(Zg690Codes.ST_PICC_NO_CARD, zg690.piccCheck((byte) 0, type, uid, length));
        assertEquals(0, zg690.piccOpen());
        assertEquals(0, zg690.piccCheck((byte) 0, type, uid, length));
        assertEquals(0x28, type[0]);
        // length[0] gives the UID's size, four bytes here.
        assertEquals("5a3c9e21", RCardConfig.convertArrayToHex(Arrays.copyOf(uid, length[0])));
        assertEquals(Zg690Codes.ST_BAD_PARAM, zg690.piccM1Authority((byte) 0x60, (byte) 4, uid, new byte[6], 6));
        assertEquals(0, zg690.piccM1Authority((byte) 0x60, (byte) 4, uid, key, 6));
        byte[] value = RCardConfig.convertHex("640000009bffffff6400000004fb04fb");
        // The block uses a value layout: 0x64 = 100 little-endian, its complement, the value
        // again, then the block address 04 with its complement, twice.
        assertEquals(0, zg690.piccM1WriteBlock((byte) 4, value, 16));
        assertEquals(0, zg690.piccM1ReadBlock((byte) 4, buffer, length));
        assertEquals("640000009bffffff6400000004fb04fb", hex(length[0]));
        // '+' adds 5 to block 4's value and stores the result in block 5. Reading block 5 back
        // gives 0x69 = 105, with the complement and the copy to match, while the address pair
        // stays 04fb.
        assertEquals(0, zg690.piccM1Operate((byte) '+', (byte) 4, new byte[]{5, 0, 0, 0}, (byte) 5));
        assertEquals(0, zg690.piccM1ReadBlock((byte) 5, buffer, length));
        assertEquals("6900000096ffffff6900000004fb04fb", hex(length[0]));
        assertEquals(0, zg690.piccHalt());
        // After piccHalt the card no longer answers, so the read finds no card.
        assertEquals(Zg690Codes.ST_PICC_NO_CARD, zg690.piccM1ReadBlock((byte) 4, buffer, length));
        zg690.close();
    }

    @Test
    public void zg690RejectsAReplyWithABadChecksum() throws Exception {
        Zg690Util zg690 = zg690On(DeviceStandIn.replying("020302000200" + "3b" + "ff"));
        // The last byte, ff, is a checksum that does not match the frame, so iccReset gives -4.
        assertEquals(-4, zg690.iccReset(Zg690Codes.SLOT_SAM1, Zg690Codes.VOL_3V, buffer, new int[1]));
        zg690.close();
    }

    @Test
    public void unknownCodesAreDescribedByTheirRange() {
        assertEquals("未知状态码(0x40)", Zg690Codes.desc(0x40));
        // Unlisted codes print their hex value, and 0x80 also gets the hint that it usually means
        // no card in the field.
        assertEquals("未知状态码(0x80), 常见为感应区无卡/未寻到卡", Zg690Codes.desc(0x80));
        assertEquals("非接触寻卡无卡/感应区无卡", Zg690Codes.desc(Zg690Codes.ST_PICC_NO_CARD));
    }

    private String hex(int length) {
        // A negative length from a failed call gives an empty string instead of an exception.
        return RCardConfig.convertArrayToHex(Arrays.copyOf(buffer, Math.max(length, 0)));
    }
}
