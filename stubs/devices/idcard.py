"""Stand-in for the ID card reader module (a device), on a pseudo-terminal at the board's serial path.

Usage: python3 idcard.py SERIAL_PATH CARD_FILE

CARD_FILE holds key=value lines and is read again for each frame, so editing it puts a card on
the reader or takes it off. sam= gives the SAM's 16 bytes in hex; type= (1 resident card,
2 old and 4 new permanent-resident card, 3 residence permit) puts a card there, with its fields:
name sex nation birth address id depart start end passNum visaTimes (types 1, 3) or
enName cnName sex id country birth start end visaTimes relateCode oldId (types 2, 4).
Without type= there is no card; another type is a card that is found but cannot be read. The
configuration frame (12 FD) is always refused, since no activation key may be made here.

Frames both ways: AA AA AA 96 69, a big-endian length of what follows, then command and parameter
(replies: SW1 SW2 SW3), data, and an XOR of every byte after the preamble.
"""
import hashlib

from pty_device import main, xor

PREAMBLE = b"\xAA\xAA\xAA\x96\x69"
# Byte widths of the 256-byte UCS-2 text; the character at byte 248 tells the card type.
LAYOUTS = {
    1: "name:30 sex:2 nation:4 birth:16 address:70 id:36 depart:30 start:16 end:16 passNum:18 visaTimes:4",
    2: "enName:120 sex:2 id:30 country:6 cnName:30 start:16 end:16 birth:16 version:4 depart:8",
    4: "enName:70 sex:2 id:36 country:6 cnName:30 start:16 end:16 birth:16 visaTimes:4 relateCode:2 oldId:36",
}
MARKS = {1: " ", 2: "I", 3: "J", 4: "Y"}


def read_card(path):
    card = {}
    try:
        with open(path, encoding="utf-8") as f:
            for line in f:
                if "=" in line and not line.startswith("#"):
                    key, value = line.split("=", 1)
                    card[key.strip()] = value.strip()
    except OSError:
        pass
    return card


def card_text(card):
    kind = int(card["type"])
    text = ""
    for field in LAYOUTS[1 if kind == 3 else kind].split():
        name, width = field.split(":")
        text += card.get(name, "")[: int(width) // 2].ljust(int(width) // 2)
    text = text.ljust(124) + MARKS[kind]
    return text.ljust(128).encode("utf-16-le")


def reply(sw3, data=b""):
    body = b"\x00\x00" + bytes([sw3]) + data
    length = (len(body) + 1).to_bytes(2, "big")
    return PREAMBLE + length + body + bytes([xor(length + body)])


def handler(card_file):
    def handle(buffer):
        start = buffer.find(PREAMBLE)
        if start < 0 or len(buffer) < start + 7:
            return b""
        end = start + 7 + int.from_bytes(buffer[start + 5:start + 7], "big")
        if len(buffer) < end:
            return b""
        frame = bytes(buffer[start:end])
        del buffer[:end]
        if xor(frame[5:]) != 0:
            return reply(0x10)
        card = read_card(card_file)
        present = "type" in card
        command = frame[7:9]
        if command == b"\x12\xFF":
            return reply(0x90, bytes.fromhex(card.get("sam", "00" * 16)))
        if command == b"\x20\x01":
            return reply(0x9F if present else 0x80)
        if command == b"\x20\x02":
            return reply(0x90 if present else 0x81)
        if command[0] == 0x30 and card.get("type") in ("1", "2", "3", "4"):
            text = card_text(card)
            photo = (hashlib.sha256(text).digest() * 32)[:1024]
            lengths = len(text).to_bytes(2, "big") + len(photo).to_bytes(2, "big")
            if command[1] == 0x10:
                lengths += b"\x00\x00"
            return reply(0x90, lengths + text + photo)
        if command[0] == 0x30:
            return reply(0x41)
        return reply(0x31)  # configuration (12 FD) and anything unknown: refused
    return handle


if __name__ == "__main__":
    main(handler)
