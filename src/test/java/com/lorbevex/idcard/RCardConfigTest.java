package com.lorbevex.idcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.lorbevex.start.DeviceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RCardConfigTest {
    @Test
    public void samIdJoinsVersionSiteStationAndPaddedSerial() {
        byte[] reply = new byte[27];
        reply[10] = 0x05;
        reply[12] = (byte) 0xFF;
        reply[14] = 0x01;
        reply[18] = (byte) 0xD2;
        reply[19] = 0x04;
        // Read as parts: byte 10 as hex "05", 0xFF as 255, 0x01 as 1, and 0xD2,0x04 as 0x04D2,
        // which is 1234 padded to ten digits.
        assertEquals("0525510000001234", RCardConfig.convetSams(reply));
        assertEquals("ff", RCardConfig.toHex((byte) -1));
        assertArrayEquals(new byte[]{(byte) 0x9A, 0x0F}, RCardConfig.convertHex("9a0f"));
        assertEquals("9a0f", RCardConfig.convertArrayToHex(new byte[]{(byte) 0x9A, 0x0F}));
    }

    @Test
    public void refusedConfigKeepsTheSamIdAndSavesNothing() throws Exception {
        try (DeviceStandIn module = DeviceStandIn.start("idcard.py")) {
            Files.write(module.file.toPath(), "sam=0500ff00ffffff7fd2040000ffffffff\n".getBytes());
            String samId = "0525521474836470000001234";
            // A code the module refuses, as it refuses every one: no activation key is made here.
            IDKeys.configs.put(samId.substring(0, 22), "00000000000000000000000000000000");
            try {
                assertFalse(RCardConfig.setConfg(module.port));
            } finally {
                // Cleared in finally because IDKeys.configs is a static map that every test
                // shares.
                IDKeys.configs.clear();
            }
            assertEquals(samId, RCardConfig.getSamID());
            RCardConfig.saveConfig(RuntimeEnvironment.getApplication());
            // An empty broadcast list shows that saveConfig sent nothing after the refusal.
            assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
        }
    }

    @Test
    public void shortSamReplyGivesNoSamId() throws Exception {
        try (DeviceStandIn module = DeviceStandIn.replying("aaaaaa96690003000090")) {
            assertFalse(RCardConfig.setConfg(module.port));
            assertEquals("", RCardConfig.getSamID());
        }
    }
}
