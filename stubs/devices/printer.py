"""Stand-in for the ESC/POS thermal printer (a device), on a pseudo-terminal at the board's
printer serial path.

Usage: python3 printer.py SERIAL_PATH RECORD_FILE

Each command it receives is appended to RECORD_FILE as one line of hex (a run of text bytes as
one line). It answers from its own state: DLE EOT n and GS r n (one status byte, paper loaded),
GS a 0 (three status bytes), the bill job end GS B E (1D 42 45 and the job id of GS B S), and
the vendor commands ESC ## SPDS/SPDG (speed), CONS/CONG (concentration), HVER (version) and
BLKO/BLKC/BLKQ (black label) with text replies. GS g m n (work length) answers the length it
has printed since it started, at 8 dots a millimetre: each line feed (LF, ESC d n) by the line
spacing (30 dots, or ESC 3 n until ESC 2 or ESC @), ESC J n by n dots and a GS v 0 raster image
by its height.
"""
from pty_device import main

VENDOR_ARGS = {b"PCLR": 1, b"SPDS": 1, b"CONS": 1, b"UPPG": 8}


def command_length(buf):
    """Length of the command at buf[0], 0 for a text byte, None while it is incomplete."""
    if len(buf) < 2:
        return None if buf[0] in (0x1B, 0x1D, 0x10) else 0
    first, second = buf[0], buf[1]
    if first == 0x10:
        return 3 if second == 0x04 else 0
    if first == 0x1B:
        if second in b"@2":
            return 2
        if second == ord("D"):
            end = buf.find(b"\x00", 2)
            return None if end < 0 else end + 1
        if second == ord("p"):
            return 5
        if second in b"$\\":
            return 4
        if second == ord("#"):
            return None if len(buf) < 7 else 7 + VENDOR_ARGS.get(bytes(buf[3:7]), 0)
        return 3
    if first == 0x1D:
        if second == 0x0C:
            return 2
        if second in b"LWg":
            return 4
        if second == ord("B"):
            return None if len(buf) < 3 else 7 if buf[2] == ord("S") else 3
        if second == ord("v"):
            return None if len(buf) < 8 else 8 + (buf[4] | buf[5] << 8) * (buf[6] | buf[7] << 8)
        if second == ord("("):
            return None if len(buf) < 5 else 5 + (buf[3] | buf[4] << 8)
        if second == ord("k"):
            return None if len(buf) < 4 else 4 + buf[3]
        return 3
    return 0


class Printer:
    def __init__(self, record):
        self.record = record
        self.speed = 3
        self.concentration = 5
        self.black_label = False
        self.job = b"\x00\x00\x00\x00"
        self.spacing = 30
        self.dots = 0

    def feed(self, cmd):
        """Adds what cmd feeds to the printed length."""
        if cmd[0] not in (0x1B, 0x1D, 0x10):
            self.dots += cmd.count(b"\n") * self.spacing
        elif cmd[:2] in (b"\x1b@", b"\x1b2", b"\x1b3"):
            self.spacing = cmd[2] if cmd[1] == ord("3") else 30
        elif cmd[:2] in (b"\x1bd", b"\x1bJ"):
            self.dots += cmd[2] * (self.spacing if cmd[1] == ord("d") else 1)
        elif cmd[:3] == b"\x1dv0":
            self.dots += cmd[6] | cmd[7] << 8

    def answer(self, cmd):
        self.feed(cmd)
        if cmd[:3] == b"\x1dgm":
            return b"Work Length: %.1f mm" % (self.dots / 8)
        if cmd[:2] == b"\x10\x04":
            return b"\x16" if cmd[2] == 1 else b"\x12"
        if cmd[:2] == b"\x1d\x72":
            return b"\x00"
        if cmd == b"\x1d\x61\x00":
            return b"\x00\x00\x00"
        if cmd[:3] == b"\x1d\x42\x53":
            self.job = cmd[3:7]
        if cmd == b"\x1d\x42\x45":
            return b"\x1d\x42\x45" + self.job
        if cmd[:3] != b"\x1b##":
            return b""
        name, arg = cmd[3:7], cmd[7:8]
        if name == b"SPDS":
            self.speed = arg[0]
        elif name == b"CONS":
            self.concentration = arg[0]
        elif name in (b"BLKO", b"BLKC"):
            self.black_label = name == b"BLKO"
        elif name == b"SPDG":
            return b"Print Speed: %d" % self.speed
        elif name == b"CONG":
            return b"Concentration: %d" % self.concentration
        elif name == b"HVER":
            return b"Stand-in printer V1.0"
        elif name == b"BLKQ":
            return b"Black Label: " + (b"Enable" if self.black_label else b"Disable")
        return b""

    def handle(self, buffer):
        out, lines = b"", []
        while buffer:
            length = command_length(buffer)
            if length is None:
                break
            if length == 0:
                length = 1
                while length < len(buffer) and command_length(buffer[length:]) == 0:
                    length += 1
            if length > len(buffer):
                break
            cmd = bytes(buffer[:length])
            del buffer[:length]
            lines.append(cmd.hex(" "))
            out += self.answer(cmd)
        with open(self.record, "a") as f:
            f.writelines(line + "\n" for line in lines)
        return out


if __name__ == "__main__":
    main(lambda record: Printer(record).handle)
