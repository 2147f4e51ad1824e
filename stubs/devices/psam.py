"""Stand-in for the PSAM / Zg690 card module (a device), on a pseudo-terminal at the board's
printer serial path, which the module shares.

Usage: python3 psam.py SERIAL_PATH LOG_FILE

It holds a SAM in slots 1 to 4, no card in the user slot (0) and a contactless card for PsamUtil.
APDU answers are computed from the command: SELECT (A4) gives 90 00, GET CHALLENGE (84) and
READ BINARY (B0) give Le bytes hashed from the command and 90 00, other instructions 6D 00.
Each frame received and each answer is appended to LOG_FILE as hex.

PsamUtil frames: ESC ## then PSRT slot 00 (reset), PSAM slot len APDU, PSCL slot (close),
PCRT 00 (contactless reset), PCMD len APDU; the answer is the bare ATR or response APDU.
Zg690 frames: 02 cls cmd lenHi lenLo payload XOR(cls..payload); the reply is
02 cls cmd lenHi lenLo status data XOR, with the status codes of Zg690Codes.

Zg690's contactless card (class 05) is a blank Mifare 1K card with ISO 14443-4: type byte 28
(its SAK), UID 5A 3C 9E 21, ATS 05 78 80 70 02, 64 blocks of 16 bytes, block 0 the UID, BCC, SAK
and ATQA, every sector trailer key A FF FF FF FF FF FF, access bits FF 07 80 69, key B FF..FF.
It is in the field only between piccOpen and piccClose, and after piccHalt/piccRemove only from
the next piccCheck on; else 8F. piccCommand needs piccReset first. piccM1Authority (type 60 key A,
61 key B, block, 6 UID bytes, 6 key bytes) checks the key against the block's sector trailer;
block reads, writes and value operations need that sector authenticated. piccM1Operate's frame is
'+', '-' or '>' (copy), the value block, a 4-byte little-endian amount and the block the result
goes to, in the same sector. A wrong key, length or block answers 01 (参数错误).
"""
import hashlib

from pty_device import main, xor

HEADERS = {b"PSRT": 9, b"PSAM": 9, b"PSCL": 8, b"PCRT": 8, b"PCMD": 8}
UID, SAK, ATS = bytes.fromhex("5a3c9e21"), 0x28, bytes.fromhex("0578807002")
NO_CARD, BAD_PARAM = 0x8F, 0x01


def atr(slot):
    return b"\x3b\x65\x00\x00SAM" + bytes([0x30 + slot, 0x01])


def apdu_answer(apdu):
    if len(apdu) < 4:
        return b"\x67\x00"
    if apdu[1] == 0xA4:
        return b"\x90\x00"
    if apdu[1] in (0x84, 0xB0):
        le = apdu[4] if len(apdu) == 5 and apdu[4] else 8
        return (hashlib.sha256(apdu).digest() * 8)[:le] + b"\x90\x00"
    return b"\x6d\x00"


class Card:
    """The contactless card of the Zg690 frames (class 05), a Mifare 1K card with ISO 14443-4."""

    def __init__(self):
        self.blocks = [UID + bytes([xor(UID), SAK, 0x04, 0x00]) + bytes(8)] + [bytes(16)] * 63
        for trailer in range(3, 64, 4):
            self.blocks[trailer] = b"\xff" * 6 + b"\xff\x07\x80\x69" + b"\xff" * 6
        self.field = self.present = self.active = False
        self.sector = None

    def command(self, cmd, payload):
        """Returns (status, data) for one contactless request."""
        if cmd in (0x01, 0x02):
            self.field = cmd == 0x01
            self.present = self.active = False
            return 0, b""
        if cmd == 0x03 and self.field:
            self.present, self.active, self.sector = True, False, None
            return 0, bytes([SAK, len(UID)]) + UID
        if not self.present or (cmd == 0x05 and not self.active):
            return NO_CARD, b""
        if cmd == 0x04:
            self.active = True
            return 0, ATS
        if cmd == 0x05:
            return 0, apdu_answer(payload)
        if cmd in (0x06, 0x07):
            self.present = False
            return 0, b""
        block = payload[cmd in (0x08, 0x0B)] if payload else 64
        if len(payload) != {0x08: 14, 0x09: 1, 0x0A: 17, 0x0B: 7}.get(cmd) or block > 63:
            return BAD_PARAM, b""
        if cmd == 0x08:
            trailer = self.blocks[block | 3]
            key = {0x60: trailer[:6], 0x61: trailer[10:]}.get(payload[0])
            self.sector = block // 4 if payload[8:] == key else None
            return (0, b"") if self.sector is not None else (BAD_PARAM, b"")
        if self.sector != block // 4:
            return BAD_PARAM, b""
        if cmd == 0x09:
            return 0, self.blocks[block]
        if cmd == 0x0A:
            self.blocks[block] = bytes(payload[1:])
            return 0, b""
        source, target = self.blocks[block], payload[6]
        value = int.from_bytes(source[:4], "little", signed=True)
        amount = int.from_bytes(payload[2:6], "little")
        change = {ord("+"): amount, ord("-"): -amount, ord(">"): 0}.get(payload[0])
        if change is None or target // 4 != self.sector or source[8:12] != source[:4] \
                or source[4:8] != bytes(b ^ 0xFF for b in source[:4]):
            return BAD_PARAM, b""
        value = ((value + change) & 0xFFFFFFFF).to_bytes(4, "little")
        self.blocks[target] = value + bytes(b ^ 0xFF for b in value) + value + source[12:]
        return 0, b""


class Module:
    def __init__(self, log):
        self.log = log
        self.reset = set()
        self.card = Card()

    def zg690(self, cls, cmd, payload):
        """Returns (status, data) for one Zg690 request."""
        if cls == 0x00:
            return 0, b"ZG690 stand-in V1.0" if cmd == 0x00 else b""
        if cls == 0x05:
            return self.card.command(cmd, payload)
        if cls != 0x03 or not payload:
            return 1, b""
        slot = payload[0]
        if slot > 4:
            return 0x30, b""
        if slot == 0:
            return 0x31, b""
        if cmd == 0x02:
            if len(payload) < 2 or payload[1] not in (1, 2, 3):
                return 0x33, b""
            self.reset.add(slot)
            return 0, bytes([len(atr(slot))]) + atr(slot)
        if cmd == 0x03:
            self.reset.discard(slot)
        if cmd == 0x04:
            if slot not in self.reset:
                return 0x37, b""
            if len(payload) > 262:
                return 0x36, b""
            return 0, apdu_answer(payload[1:])
        return 0, b""

    def frame(self, buffer):
        """Takes one whole frame off the buffer and returns its answer; None while incomplete."""
        if buffer[0] == 0x02:
            if len(buffer) < 5:
                return None
            end = 5 + (buffer[3] << 8 | buffer[4]) + 1
            if len(buffer) < end:
                return None
            frame = bytes(buffer[:end])
            del buffer[:end]
            status, data = self.zg690(frame[1], frame[2], frame[5:-1]) if xor(frame[1:]) == 0 else (1, b"")
            body = frame[1:3] + (len(data) + 1).to_bytes(2, "big") + bytes([status]) + data
            return b"\x02" + body + bytes([xor(body)])
        if len(buffer) < 7:
            return None
        name = bytes(buffer[3:7])
        end = HEADERS.get(name, 7)
        if len(buffer) >= end and name in (b"PSAM", b"PCMD"):
            end += buffer[end - 1]
        if len(buffer) < end:
            return None
        frame = bytes(buffer[:end])
        del buffer[:end]
        if name == b"PSRT":
            return atr(frame[7])
        if name == b"PCRT":
            return b"\x3b\x80\x80\x01\x01"
        if name == b"PSAM":
            return apdu_answer(frame[9:])
        if name == b"PCMD":
            return apdu_answer(frame[8:])
        return b"\x90\x00" if name == b"PSCL" else b""

    def handle(self, buffer):
        out = b""
        while buffer:
            if buffer[0] not in (0x02, 0x1B):
                del buffer[0]
                continue
            start = bytes(buffer)
            answer = self.frame(buffer)
            if answer is None:
                break
            with open(self.log, "a") as f:
                f.write("%s -> %s\n" % (start[:len(start) - len(buffer)].hex(" "), answer.hex(" ")))
            out += answer
        return out


if __name__ == "__main__":
    main(lambda log: Module(log).handle)
