#!/usr/bin/env python3
"""STAND-IN for the XBee coordinator radio (ZigBee, API mode 2) and the sensor bricks behind it.

A device cannot be had here, so this program plays it: it opens a pseudo-terminal, links its
slave end at the path the receiver opens (`comport.unix` of tmor.properties, or --port), and
speaks escaped API frames on it. It answers local AT commands (0x08: SH, SL, NT, ND), remote AT
commands (0x17) and every transmit request (0x10, 0x11) with its transmit status (0x8B), then with the
addressed brick's answer (0x90), computed from the brick's state and the clock; a switched output
is pushed back as an EVENT. A line
`event <brick address> <port> <value>` written to the control pipe (--control) makes the brick push
an EVENT frame, a line `rule <brick address> <rule id> <value>` the RULE frame of a rule it ran.
"""
import argparse
import math
import os
import random
import re
import select
import signal
import string
import sys
import time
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


def new_correl():
    return "".join(random.choice(string.ascii_letters + string.digits) for _ in range(8))


class Brick:
    """A sensor node: its address, a DS18B20, output ports B0/B1, ADC ports 0-3, rules, a version."""

    def __init__(self, address64, address16, name, ow_address, version, offset):
        self.address64 = bytes.fromhex(address64)
        self.address16 = bytes.fromhex(address16)
        self.name = name
        self.ow_address = ow_address
        self.version = version
        self.offset = offset
        self.outputs = {"0": "0", "1": "0"}
        self.pins = {}
        self.rules = {"0": ["25", "H", "OFFOFF", "5", "11", "H", "1"]}

    def temperature(self):
        return "%.2f" % (21.0 + self.offset + 3.0 * math.sin(time.time() / 600.0))

    def adc(self, port):
        return int(512 + 400 * math.sin(time.time() / 300.0 + port + self.offset)) % 1024

    def supply_voltage(self):
        return 3300 - int(time.time()) % 100 + int(self.offset * 10)

    def answer(self, command, correl, fields):
        """The payload the brick sends back for one request, or None."""
        c = correl
        if command == "PING":
            return "PING[%s]" % c
        if command == "RDOW":
            if fields and fields[0].upper() == self.ow_address:
                return "RDOW[%s][%s]" % (c, self.temperature())
            return None
        if command == "RDOP":
            # the states of the output pins B0..B9, one digit each
            return "RDOP[%s][%s]" % (c, (self.outputs["0"] + self.outputs["1"]).ljust(10, "0"))
        if command == "RADC":
            port = int(fields[0], 16) if fields else 0
            return "RADC[%s][%04d][%X]" % (c, self.adc(port), port)
        if command == "SPRT":
            # the brick switches the output and pushes its new state as an event
            if len(fields) == 2 and fields[0] in self.outputs:
                self.outputs[fields[0]] = fields[1]
                return "EVENT[%s][B%s][%s]" % (new_correl(), fields[0], fields[1])
            return None
        if command == "RDRL":
            rule = self.rules.get(fields[0] if fields else "0")
            return "RDRL[%s][%s][%s]" % (c, fields[0], "][".join(rule)) if rule else None
        if command == "WDRL":
            # WDRL[c][r][EEE][VVV][hhhh][OO][AAA][xx][s]: event pin and value, compare value,
            # operator, action output and value, status; RDRL gives it back
            r, pin, value, compare, operator, output, action, status = fields[:8]
            self.rules[r] = [str(int(pin)), "%X" % int(value), compare, operator, str(int(output)), action, status]
            return None
        if command == "RVERSI":
            return "RVERSI[%s][%s]" % (c, self.version)
        if command == "SLIST":
            # one datagram per sensor, each with its own correlation id (the receiver drops
            # repeated ones): the one-wire sensor, the output port, the ADC port and the
            # digital inputs whose changes the brick pushes as events
            base = c[:-1]
            return ["SLIST[%s0][OW][%s]" % (base, self.ow_address),
                    "SLIST[%s1][B][01      ][O]" % base,
                    "SLIST[%s2][F][0123    ][I]" % base,
                    "SLIST[%s3][A][01      ][I]" % base]
        if command == "PLIST":
            base = c[:-1]
            return ["PLIST[%s0][B][01      ][O]" % base, "PLIST[%s1][C][0       ][I]" % base]
        return None

    def remote_at(self, command, parameter):
        """Status and value of a remote AT command."""
        if command == "ID":
            return 0, bytes([0x02, 0x34])
        if command == "VR":
            return 0, bytes([0x23, 0xA7])
        if command == "NI":
            return 0, self.name.encode()
        if command == "%V":
            return 0, self.supply_voltage().to_bytes(2, "big")
        if command == "CH":
            return 0, bytes([0x0F])
        if re.fullmatch(r"D[0-7]", command):
            if parameter:
                self.pins[command[1]] = parameter[0]
                return 0, b""
            return 0, bytes([self.pins.get(command[1], 0)])
        if command == "IS":
            analog = [int(p) for p, mode in sorted(self.pins.items()) if mode == 2 and int(p) < 4]
            mask = sum(1 << p for p in analog)
            sample = bytes([1, 0, 0, mask])
            for p in analog:
                sample += self.adc(p).to_bytes(2, "big")
            return 0, sample
        return 2, b""


class Radio:
    def __init__(self, address64, bricks):
        self.address64 = bytes.fromhex(address64)
        self.bricks = {b.address64: b for b in bricks}

    def handle(self, frame):
        """The frames to send back for one received frame."""
        api, frame_id = frame[0], frame[1]
        if api == 0x08:
            return self.at_response(frame_id, frame[2:4].decode("latin-1"))
        if api == 0x17:
            return self.remote_at_response(frame)
        if api == 0x10:
            return self.transmit(frame)
        if api == 0x11:
            return [self.transmit_status(frame[1], self.bricks.get(frame[2:10]))]
        log("frame type 0x%02x not answered" % api)
        return []

    def at_response(self, frame_id, command):
        head = bytes([0x88, frame_id]) + command.encode()
        values = {"SH": self.address64[:4], "SL": self.address64[4:], "NT": bytes([0x20])}
        if command in values:
            return [head + bytes([0]) + values[command]]
        if command == "ND":
            return [head + bytes([0]) + b.address16 + b.address64 + b.name.encode() + bytes([0, 0xFF, 0xFE, 1, 0, 0xC1, 0x05, 0x10, 0x1E])
                    for b in self.bricks.values()]
        return [head + bytes([2])]

    def remote_at_response(self, frame):
        frame_id, dest64, command, parameter = frame[1], frame[2:10], frame[13:15].decode("latin-1"), frame[15:]
        brick = self.bricks.get(dest64)
        head = bytes([0x97, frame_id]) + dest64
        if brick is None:
            return [head + bytes([0xFF, 0xFE]) + command.encode() + bytes([4])]
        status, value = brick.remote_at(command, parameter)
        return [head + brick.address16 + command.encode() + bytes([status]) + value]

    def transmit(self, frame):
        frame_id, dest64, payload = frame[1], frame[2:10], frame[14:].decode("latin-1").strip(" \x00\n")
        brick = self.bricks.get(dest64)
        status = [self.transmit_status(frame_id, brick)]
        if brick is None:
            return status
        match = re.match(r"([A-Z]+)\[([^\]]*)\]", payload)
        if not match:
            log("payload [%s] not understood" % payload)
            return status
        answers = brick.answer(match.group(1), match.group(2), re.findall(r"\[([^\]]*)\]", payload)[1:])
        if answers is None:
            return status
        if isinstance(answers, str):
            answers = [answers]
        return status + [self.receive_packet(brick, text) for text in answers]

    def transmit_status(self, frame_id, brick):
        """0x8B: delivered to a known brick, ADDRESS_NOT_FOUND (0x24) otherwise."""
        if brick is None:
            return bytes([0x8B, frame_id, 0xFF, 0xFE, 0, 0x24, 0])
        return bytes([0x8B, frame_id]) + brick.address16 + bytes([0, 0x00, 0])

    def receive_packet(self, brick, text):
        return bytes([0x90]) + brick.address64 + brick.address16 + bytes([0x01]) + text.encode()

    def event(self, command):
        """A control line `event <brick address> <port> <value>` or `rule <brick address> <rule id>
        <value>`: the brick pushes an EVENT or the RULE of a rule it ran."""
        words = command.split()
        if len(words) != 4 or words[0] not in ("event", "rule") or bytes.fromhex(words[1]) not in self.bricks:
            log("control line [%s] not understood" % command)
            return []
        return [self.receive_packet(self.bricks[bytes.fromhex(words[1])], "%s[%s][%s][%s]" % (words[0].upper(), new_correl(), words[2], words[3]))]


BRICKS = [Brick("0013A20040A1B201", "5A01", "BRICK1", "28040F0105000017", "1.7", 0.0),
          Brick("0013A200400A42C5", "5A02", "BRICK2", "28FF4C2A61150266", "2.1", 1.5)]


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", help="path to link the radio at (default: comport.unix of tmor.properties)")
    parser.add_argument("--link", action="append", default=[], help="a further path to link the radio at (e.g. /dev/COM8)")
    parser.add_argument("--address", default="0013A20040A1B2C3", help="the coordinator's 64-bit address (SH+SL)")
    parser.add_argument("--control", help="control pipe (default: xbee-radio.ctl beside the port)")
    args = parser.parse_args()
    port = args.port or read_property("comport.unix")
    control = args.control or os.path.join(os.path.dirname(port), "xbee-radio.ctl")

    master, slave = os.openpty()
    tty.setraw(slave)
    links = [port] + args.link
    for link in links:
        if os.path.lexists(link):
            os.remove(link)
        os.symlink(os.ttyname(slave), link)
    if os.path.lexists(control):
        os.remove(control)
    os.mkfifo(control)
    pipe = os.open(control, os.O_RDWR | os.O_NONBLOCK)
    log("coordinator %s listening at %s -> %s, control pipe %s" % (args.address, ", ".join(links), os.ttyname(slave), control))

    radio, reader = Radio(args.address, BRICKS), FrameReader()
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    try:
        while True:
            ready, _, _ = select.select([master, pipe], [], [])
            answers = []
            if pipe in ready:
                for line in os.read(pipe, 4096).decode("latin-1").splitlines():
                    answers += radio.event(line.strip())
            if master in ready:
                for frame in reader.feed(os.read(master, 1024)):
                    log("got " + frame.hex())
                    answers += radio.handle(frame)
            for answer in answers:
                os.write(master, encode_frame(answer))
                log("sent " + answer.hex())
    finally:
        for link in links + [control]:
            os.remove(link)


if __name__ == "__main__":
    sys.exit(main())
