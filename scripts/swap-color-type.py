#!/usr/bin/env python3
"""Moves the color type from id 0x08 (where aapt v1 must build it) to 0x01, where R.java has it,
and attr from 0x01 to 0x08, in the resources.arsc of the apk named by the argument.
No resource references a colour, so only the type names and the type chunks' ids change."""
import struct, sys, zipfile

SWAP = {1: 8, 8: 1}
path = sys.argv[1]
with zipfile.ZipFile(path) as apk:
    entries = [(info, apk.read(info)) for info in apk.infolist()]
with zipfile.ZipFile(path, "w") as apk:
    for info, data in entries:
        if info.filename == "resources.arsc":
            arsc = bytearray(data)
            strings = struct.unpack_from("<H", arsc, 2)[0]
            package = strings + struct.unpack_from("<I", arsc, strings + 4)[0]
            header, size = struct.unpack_from("<HI", arsc, package + 2)
            # Type names: offset i names type i + 1.
            names = package + struct.unpack_from("<I", arsc, package + 268)[0]
            offsets = names + struct.unpack_from("<H", arsc, names + 2)[0]
            first, eighth = struct.unpack_from("<I", arsc, offsets)[0], struct.unpack_from("<I", arsc, offsets + 28)[0]
            struct.pack_into("<I", arsc, offsets, eighth)
            struct.pack_into("<I", arsc, offsets + 28, first)
            chunk = package + header
            while chunk < package + size:
                kind, length = struct.unpack_from("<H2xI", arsc, chunk)
                if kind in (0x0201, 0x0202) and arsc[chunk + 8] in SWAP:
                    arsc[chunk + 8] = SWAP[arsc[chunk + 8]]
                chunk += length
            data = bytes(arsc)
        apk.writestr(info, data)
