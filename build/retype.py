#!/usr/bin/env python3
"""Trades the type ids 0x01 and 0x03 of the app's package (0x7f) back, after aapt has packaged
attr as 0x01 and anim as 0x03 (see public.py), so the table agrees with the given R.java.

Usage: retype.py PACKAGE.ap_ R_SOURCES_DIR
In the package: the type names, the type chunks, and every reference in the table and in the
compiled XML files; in the sources: the ids of the generated R classes."""
import os
import re
import struct
import sys
import zipfile

A, B = 0x01, 0x03
REF_TYPES = (0x01, 0x02, 0x07, 0x08)  # reference, attribute, dynamic reference, dynamic attribute


def swap(value):
    if value >> 24 == 0x7F and (value >> 16) & 0xFF in (A, B):
        return value ^ ((A ^ B) << 16)
    return value


def fix_word(buf, at):
    struct.pack_into("<I", buf, at, swap(struct.unpack_from("<I", buf, at)[0]))


def fix_value(buf, at):  # Res_value: size u16, res0 u8, dataType u8, data u32
    if buf[at + 3] in REF_TYPES:
        fix_word(buf, at + 4)


def chunks(buf, start, end):
    while start < end:
        kind, header, size = struct.unpack_from("<HHI", buf, start)
        yield kind, header, start
        start += size


def fix_type(buf, at, header):
    buf[at + 8] = {A: B, B: A}.get(buf[at + 8], buf[at + 8])
    count, entries = struct.unpack_from("<II", buf, at + 12)
    for i in range(count):
        offset = struct.unpack_from("<I", buf, at + header + 4 * i)[0]
        if offset == 0xFFFFFFFF:
            continue
        entry = at + entries + offset
        size, flags = struct.unpack_from("<HH", buf, entry)
        if flags & 0x0001:  # a bag: parent, count, then (name, value) pairs
            fix_word(buf, entry + 8)
            for j in range(struct.unpack_from("<I", buf, entry + 12)[0]):
                fix_word(buf, entry + size + 12 * j)
                fix_value(buf, entry + size + 12 * j + 4)
        else:
            fix_value(buf, entry + size)


def fix_table(data):
    buf = bytearray(data)
    header = struct.unpack_from("<H", buf, 2)[0]
    for kind, sub, at in chunks(buf, header, len(buf)):
        if kind == 0x0001:  # the global string pool holds no ids
            continue
        if kind != 0x0200 or struct.unpack_from("<I", buf, at + 8)[0] != 0x7F:
            continue
        type_strings = at + struct.unpack_from("<I", buf, at + 268)[0]
        offsets = type_strings + struct.unpack_from("<H", buf, type_strings + 2)[0]
        first, third = struct.unpack_from("<I", buf, offsets)[0], struct.unpack_from("<I", buf, offsets + 8)[0]
        struct.pack_into("<I", buf, offsets, third)
        struct.pack_into("<I", buf, offsets + 8, first)
        size = struct.unpack_from("<I", buf, at + 4)[0]
        for kind2, sub2, at2 in chunks(buf, at + sub, at + size):
            if kind2 == 0x0202:  # type spec
                buf[at2 + 8] = {A: B, B: A}.get(buf[at2 + 8], buf[at2 + 8])
            elif kind2 == 0x0201:
                fix_type(buf, at2, sub2)
    return bytes(buf)


def fix_xml(data):
    buf = bytearray(data)
    for kind, header, at in chunks(buf, 8, len(buf)):
        size = struct.unpack_from("<I", buf, at + 4)[0]
        if kind == 0x0180:  # resource map
            for word in range(at + header, at + size, 4):
                fix_word(buf, word)
        elif kind == 0x0102:  # start element
            ext = at + header
            start, step, count = struct.unpack_from("<HHH", buf, ext + 8)
            for i in range(count):
                fix_value(buf, ext + start + step * i + 12)
        elif kind == 0x0104:  # cdata
            fix_value(buf, at + header + 4)
    return bytes(buf)


def main(apk, sources):
    with zipfile.ZipFile(apk) as old:
        items = [(info, old.read(info)) for info in old.infolist()]
    with zipfile.ZipFile(apk + ".tmp", "w") as new:
        for info, data in items:
            if info.filename == "resources.arsc":
                data = fix_table(data)
            elif info.filename.endswith(".xml") and data[:2] == b"\x03\x00":
                data = fix_xml(data)
            new.writestr(info, data)
    os.replace(apk + ".tmp", apk)
    pattern = re.compile(r"0x7f0([13])([0-9a-f]{4})")
    for folder, _, files in os.walk(sources):
        for name in files:
            path = os.path.join(folder, name)
            text = open(path).read()
            text = pattern.sub(lambda m: "0x7f0%s%s" % ("3" if m.group(1) == "1" else "1", m.group(2)), text)
            open(path, "w").write(text)


if __name__ == "__main__":
    main(sys.argv[1], sys.argv[2])
