#!/usr/bin/env python3
"""STAND-IN for the XBee coordinator radio (ZigBee, API mode 2) and the sensor bricks behind it.

A device cannot be had here, so this program plays it: it opens a pseudo-terminal, links its
slave end at the path the receiver opens (`comport.unix` of tmor.properties, or --port), and
speaks escaped API frames on it. It answers local AT commands (0x08) and gives every transmit
request (0x10) its transmit status (0x8B).
"""
import argparse
import os
import select
import sys
import tty

START, ESCAPE = 0x7E, 0x7D
ESCAPED = (0x7E, 0x7D, 0x11, 0x13)
PROPERTIES = "/usr/share/tomcat/lib/tmor.properties"


def log(text):
    print("xbee-radio: " + text, flush=True)


def read_property(key, path=PROPERTIES):
    with open(path, encoding="latin-1") as props:
        for line in props:
            name, _, value = line.partition("=")
            if name.strip() == key:
                return value.strip()
    raise KeyError(key)


def encode_frame(data):
    """Start byte, length, data and checksum, with every byte after the start byte escaped."""
    body = bytes([len(data) >> 8, len(data) & 0xFF]) + bytes(data) + bytes([0xFF - (sum(data) & 0xFF)])
    out = bytearray([START])
    for b in body:
        if b in ESCAPED:
            out += bytes([ESCAPE, b ^ 0x20])
        else:
            out.append(b)
    return bytes(out)


class FrameReader:
    """Collects escaped bytes into frames; a frame with a bad checksum is dropped."""

    def __init__(self):
        self.buffer = bytearray()
        self.escape = False

    def feed(self, chunk):
        frames = []
        for b in chunk:
            if b == START:
                self.buffer, self.escape = bytearray(), False
                continue
            if b == ESCAPE:
                self.escape = True
                continue
            if self.escape:
                b, self.escape = b ^ 0x20, False
            self.buffer.append(b)
            if len(self.buffer) >= 3:
                length = (self.buffer[0] << 8) | self.buffer[1]
                if len(self.buffer) == length + 3:
                    data = bytes(self.buffer[2:2 + length])
                    if (sum(data) + self.buffer[-1]) & 0xFF == 0xFF:
                        frames.append(data)
                    else:
                        log("checksum error, frame dropped: " + data.hex())
                    self.buffer = bytearray()
        return frames


class Radio:
    def __init__(self, address64):
        self.address64 = bytes.fromhex(address64)

    def handle(self, frame):
        """The frames to send back for one received frame."""
        api, frame_id = frame[0], frame[1]
        if api == 0x08:
            return [self.at_response(frame_id, frame[2:4].decode("latin-1"))]
        if api == 0x10:
            return [bytes([0x8B, frame_id, 0xFF, 0xFE, 0, 0x00, 0])]
        log("frame type 0x%02x not answered" % api)
        return []

    def at_response(self, frame_id, command):
        values = {"SH": self.address64[:4], "SL": self.address64[4:]}
        if command in values:
            return bytes([0x88, frame_id]) + command.encode() + bytes([0]) + values[command]
        return bytes([0x88, frame_id]) + command.encode() + bytes([2])


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", help="path to link the radio at (default: comport.unix of tmor.properties)")
    parser.add_argument("--address", default="0013A20040A1B2C3", help="the coordinator's 64-bit address (SH+SL)")
    args = parser.parse_args()
    port = args.port or read_property("comport.unix")

    master, slave = os.openpty()
    tty.setraw(slave)
    if os.path.lexists(port):
        os.remove(port)
    os.symlink(os.ttyname(slave), port)
    log("coordinator %s listening at %s -> %s" % (args.address, port, os.ttyname(slave)))

    radio, reader = Radio(args.address), FrameReader()
    try:
        while True:
            select.select([master], [], [])
            for frame in reader.feed(os.read(master, 1024)):
                log("got " + frame.hex())
                for answer in radio.handle(frame):
                    os.write(master, encode_frame(answer))
                    log("sent " + answer.hex())
    finally:
        os.remove(port)


if __name__ == "__main__":
    sys.exit(main())
