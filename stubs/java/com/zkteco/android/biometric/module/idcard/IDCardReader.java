/*
 * Stand-in for the ZKTeco SDK's serial ID card reader (not served). It sends the module the same
 * frames as RCardConfig: AA AA AA 96 69, a big-endian length of what follows, command, parameter
 * and an XOR of every byte after the preamble. A reply holds SW1 SW2 SW3 where the command stood:
 * find card (20 01) answers 9F for a card, select (20 02) and read (30 01, or 30 10 with
 * fingerprint) 90. The read data gives text, photo and fingerprint lengths, then the 256-byte
 * UCS-2 text, whose character at byte 248 tells the card type, and the photo.
 */
package com.zkteco.android.biometric.module.idcard;

import com.zkteco.android.biometric.module.idcard.exception.IDCardReaderException;
import com.zkteco.android.biometric.module.idcard.meta.IDCardInfo;
import com.zkteco.android.biometric.module.idcard.meta.IDPRPCardInfo;
import com.zkteco.android.util.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class IDCardReader {
    /** Field names and byte widths of the card text for each type; type 3 adds to type 1's. */
    private static final String[] RESIDENT = {"name:30", "sex:2", "nation:4", "birth:16", "address:70",
            "id:36", "depart:30", "start:16", "end:16", "passNum:18", "visaTimes:4"};
    private static final String[] PRP_OLD = {"enName:120", "sex:2", "id:30", "country:6", "cnName:30",
            "start:16", "end:16", "birth:16", "version:4", "depart:8"};
    private static final String[] PRP_NEW = {"enName:70", "sex:2", "id:36", "country:6", "cnName:30",
            "start:16", "end:16", "birth:16", "visaTimes:4", "relateCode:2", "oldId:36"};

    private final String portName;
    private final int baudrate;
    private SerialPort port;
    private IDCardInfo lastIDCardInfo;
    private IDPRPCardInfo lastPRPIDCardInfo;

    IDCardReader(String portName, int baudrate) {
        this.portName = portName;
        this.baudrate = baudrate;
    }

    public void open(int index) throws IDCardReaderException {
        try {
            port = new SerialPort(new File(portName), baudrate);
        } catch (IOException e) {
            throw new IDCardReaderException(-1, e.getMessage());
        }
    }

    public void close(int index) {
        if (port != null) port.close();
        port = null;
    }

    /** Version, site, station and serial of the SAM, from the 16 bytes after the status. */
    public String getSAMID(int index) throws IDCardReaderException {
        byte[] reply = exchange(0x12, 0xFF, 0x90);
        return String.format(Locale.US, "%02X.%02X-%d-%010d", reply[3], reply[5], littleEndian(reply, 7), littleEndian(reply, 11));
    }

    public boolean findCard(int index) throws IDCardReaderException {
        return exchange(0x20, 0x01, -1)[2] == (byte) 0x9F;
    }

    public boolean selectCard(int index) throws IDCardReaderException {
        return exchange(0x20, 0x02, -1)[2] == (byte) 0x90;
    }

    /** Returns 1 for a resident card, 2 and 4 for the old and new permanent-resident card, 3 for a residence permit. */
    public int readCardEx(int index, int mode) throws IDCardReaderException {
        byte[] reply = exchange(0x30, mode == 1 ? 0x10 : 0x01, 0x90);
        int textLength = ((reply[3] & 0xff) << 8) | (reply[4] & 0xff);
        int photoLength = ((reply[5] & 0xff) << 8) | (reply[6] & 0xff);
        int textStart = mode == 1 ? 9 : 7;
        String text = new String(reply, textStart, textLength, StandardCharsets.UTF_16LE);
        byte[] photo = Arrays.copyOfRange(reply, textStart + textLength, textStart + textLength + photoLength);
        switch (text.charAt(124)) {
            case 'I':
                lastPRPIDCardInfo = new IDPRPCardInfo(fields(text, PRP_OLD), photo);
                return 2;
            case 'Y':
                lastPRPIDCardInfo = new IDPRPCardInfo(fields(text, PRP_NEW), photo);
                return 4;
            default:
                lastIDCardInfo = new IDCardInfo(fields(text, RESIDENT), photo);
                return text.charAt(124) == 'J' ? 3 : 1;
        }
    }

    public IDCardInfo getLastIDCardInfo() {
        return lastIDCardInfo;
    }

    public IDPRPCardInfo getLastPRPIDCardInfo() {
        return lastPRPIDCardInfo;
    }

    private static Map<String, String> fields(String text, String[] layout) {
        Map<String, String> fields = new HashMap<>();
        int offset = 0;
        for (String field : layout) {
            String[] nameWidth = field.split(":");
            int chars = Integer.parseInt(nameWidth[1]) / 2;
            fields.put(nameWidth[0], text.substring(offset, offset + chars).trim());
            offset += chars;
        }
        return fields;
    }

    private static int littleEndian(byte[] data, int offset) {
        return (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8 | (data[offset + 2] & 0xff) << 16 | (data[offset + 3] & 0xff) << 24;
    }

    /**
     * Sends one command and returns the reply after its length field, from SW1 to the data.
     * A status other than the expected one (-1 takes any) throws with the status as code.
     */
    private byte[] exchange(int command, int parameter, int expected) throws IDCardReaderException {
        if (port == null) throw new IDCardReaderException(-1, "reader not open");
        byte[] frame = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x03, (byte) command, (byte) parameter, 0};
        frame[9] = xor(frame, 5, 9);
        try {
            InputStream in = port.getInputStream();
            if (in.available() > 0) in.read(new byte[in.available()]);
            port.getOutputStream().write(frame);
            long deadline = System.currentTimeMillis() + 1000;
            byte[] header = read(in, 7, deadline);
            int length = ((header[5] & 0xff) << 8) | (header[6] & 0xff);
            byte[] body = read(in, length, deadline);
            if (length < 4 || xor(header, 5, 7) != xor(body, 0, length)) {
                throw new IDCardReaderException(-2, "bad reply");
            }
            if (expected >= 0 && body[2] != (byte) expected) {
                throw new IDCardReaderException(body[2] & 0xff, "status " + (body[2] & 0xff));
            }
            return body;
        } catch (IOException e) {
            throw new IDCardReaderException(-1, e.getMessage());
        }
    }

    private static byte[] read(InputStream in, int length, long deadline) throws IOException, IDCardReaderException {
        byte[] data = new byte[length];
        int offset = 0;
        while (offset < length) {
            if (System.currentTimeMillis() > deadline) throw new IDCardReaderException(-2, "no reply");
            if (in.available() == 0) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new IDCardReaderException(-2, "interrupted");
                }
                continue;
            }
            offset += in.read(data, offset, length - offset);
        }
        return data;
    }

    /** XOR of data[from..to); a good frame's length bytes and whole body, check included, give the same value. */
    private static byte xor(byte[] data, int from, int to) {
        byte x = 0;
        for (int i = from; i < to; i++) x ^= data[i];
        return x;
    }
}
