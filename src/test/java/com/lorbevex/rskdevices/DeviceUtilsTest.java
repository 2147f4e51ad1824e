/*
 * Checks how DeviceUtils picks a board's serial paths, whether it needs the ID card configuration,
 * and how it switches ID card power. Each test sets the Build values through Board, and restore
 * puts back any Device path fields a test redirected.
 */
package com.lorbevex.rskdevices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorbevex.start.Board;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {
    @After
    public void restore() {
        Board.restorePaths();
    }

    @Test
    public void eachBoardHasItsSerialPaths() {
        // soc, display, sdk, then the ID card, printer, scanner and UHF serial paths
        String[][] boards = {
                {"SM2290", "", "34", "/dev/ttyHS4", "/dev/ttyHS1", "/dev/ttyHS2", "/dev/ttyHS4"},
                {"SM6225", "", "34", "/dev/ttyHS2", "/dev/ttyHS1", "/dev/ttyHS3", "/dev/ttyHS2"},
                {"SDM7885", "", "34", "/dev/ttyS2", "/dev/ttyS0", "/dev/ttyS1", "/dev/ttyS2"},
                {"MT6765", "", "34", "/dev/ttyS1", "/dev/ttyS1", "/dev/ttyS1", ""},
                {"SM6115", "", "34", "", "/dev/ttyHS1", "/dev/ttyHS2", ""},
                {"", "R860", "28", "/dev/ttyMSM0", "/dev/ttyMSM1", "/dev/ttyMSM1", "/dev/ttyMSM2"},
                {"", "Q450", "28", "/dev/ttyMSM2", "/dev/ttyMSM1", "/dev/ttyMSM1", "/dev/ttyMSM2"},
                {"SM8550", "", "34", "", "", "", ""},
                {"SM2290", "", "30", "", "", "", ""},
        };
        // Board.use gets an empty model and the display column as its third argument. The last two
        // rows show that an unlisted soc, or a listed soc on SDK 30, gives empty paths.
        for (String[] board : boards) {
            Board.use(board[0], "", board[1], Integer.parseInt(board[2]));
            String name = board[0] + board[1] + "/" + board[2];
            // Each message names the board row, so a failure shows which one broke.
            assertEquals(name, board[3], DeviceUtils.idCardSerial());
            assertEquals(name, board[4], DeviceUtils.printerSerial());
            assertEquals(name, board[5], DeviceUtils.scannerSerial());
            assertEquals(name, board[6], DeviceUtils.uhfSerial());
        }
    }

    @Test
    public void onlySomeBoardsNeedTheIdCardConfig() {
        Board.use("SDM7885", "", "", 34);
        assertTrue(DeviceUtils.needsIdCardConfig());
        Board.use("", "", "P8_V1", 28);
        assertTrue(DeviceUtils.needsIdCardConfig());
        Board.use("SM6225", "RS53", "", 34);
        assertTrue(DeviceUtils.needsIdCardConfig());
        Board.use("SM6225", "RS20", "", 34);
        // SM6225 with RS53 needs the configuration but with RS20 does not, so the model decides as
        // well as the soc.
        assertFalse(DeviceUtils.needsIdCardConfig());
        Board.use("SM2290", "RS51", "", 34);
        assertFalse(DeviceUtils.needsIdCardConfig());
    }

    @Test
    public void idCardPowerOn6225SwitchesTheMainNodeBackWhenTheSecondFails() throws Exception {
        File dir = Files.createTempDirectory("nodes").toFile();
        File main = new File(dir, "LdoSys3v3PwrEnGpio");
        Board.use("SM6225", "RS51", "", 34);
        Board.path(Device6225.class, "LdoSys3v3PwrEnGpio", main.getPath());
        Board.path(Device6225.class, "Slr5300PowerEn", new File(dir, "missing/Slr5300PowerEn").getPath());
        // The second node's directory is missing, so the call returns -1 and the main node ends up
        // switched back to "0".
        assertEquals(-1, DeviceUtils.setIdCardPower(true));
        assertEquals("0", new String(Files.readAllBytes(main.toPath())));
        Board.path(Device6225.class, "Slr5300PowerEn", new File(dir, "Slr5300PowerEn").getPath());
        // With the second node writable, the call returns 0 and writes "1" to that node.
        assertEquals(0, DeviceUtils.setIdCardPower(true));
        assertEquals("1", new String(Files.readAllBytes(new File(dir, "Slr5300PowerEn").toPath())));
        Board.use("SM8550", "", "", 34);
        // SM8550 gets -1 here.
        assertEquals(-1, DeviceUtils.setIdCardPower(true));
    }
}
