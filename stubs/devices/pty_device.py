"""Shared part of the device stand-ins: a raw pseudo-terminal whose slave is linked at the
serial path the app opens. handle(buffer) takes the bytes received so far, removes the ones it
has used and returns the reply bytes (b"" for none)."""
import os
import sys
import tty


def serve(link, handle):
    master, slave = os.openpty()
    tty.setraw(slave)
    if os.path.lexists(link):
        os.remove(link)
    os.symlink(os.ttyname(slave), link)
    print("listening on", link, flush=True)
    buffer = bytearray()
    while True:
        buffer += os.read(master, 4096)
        reply = handle(buffer)
        if reply:
            os.write(master, reply)


def xor(data):
    x = 0
    for b in data:
        x ^= b
    return x


def main(handle_factory):
    if len(sys.argv) < 3:
        sys.exit("usage: %s SERIAL_PATH FILE" % sys.argv[0])
    serve(sys.argv[1], handle_factory(sys.argv[2]))
