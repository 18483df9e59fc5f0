#!/usr/bin/env python3
"""Gives the resources that aapt packaged the type ids of the hand-written R.java, then checks them.

Debian's aapt always keeps type 1 for attr, so public.xml cannot place the colour at 0x7f01xxxx as
R.java holds it. public.xml pins every id at a free type, and this script renumbers the types in
resources.arsc (the type and type-spec chunks and the package's type-name pool) to R.java's. The
build fails unless `aapt dump resources` then gives every id that R.java names, and no other.
Usage: pin_ids.py <resources.ap_> <R.java>
"""
import re, struct, subprocess, sys, zipfile, os

apk, rjava = sys.argv[1], sys.argv[2]

def dump():
    out = subprocess.run(["aapt", "dump", "resources", apk], check=True,
                         capture_output=True, text=True).stdout
    return {m[1] + "/" + m[2]: int(m[0], 16)
            for m in re.findall(r"spec resource (0x[0-9a-f]+) [^:]+:(\w+)/(\w+):", out)}

wanted = {}
for kind, body in re.findall(r"static final class (\w+) \{([^}]*)\}", open(rjava, encoding="utf-8").read()):
    for name, value in re.findall(r"int (\w+) = (0x[0-9a-fA-F]+);", body):
        wanted[kind + "/" + name] = int(value, 16)

have = dump()
if have != wanted:
    perm = {}
    for key, value in wanted.items():
        if key in have:
            perm[have[key] >> 16 & 0xff] = value >> 16 & 0xff
    with zipfile.ZipFile(apk) as z:
        entries = [(i, z.read(i.filename)) for i in z.infolist()]
    out_entries = []
    for info, data in entries:
        if info.filename == "resources.arsc":
            data = bytearray(data)
            pos = struct.unpack_from("<H", data, 2)[0]
            while pos < len(data):
                kind, head, size = struct.unpack_from("<HHI", data, pos)
                if kind == 0x0200:
                    type_pool = pos + struct.unpack_from("<I", data, pos + 268)[0]
                    count = struct.unpack_from("<I", data, type_pool + 8)[0]
                    free = [t for t in range(1, count + 1) if t not in perm.values()]
                    for t in range(1, count + 1):
                        if t not in perm:
                            perm[t] = free.pop(0)
                    offsets = struct.unpack_from("<%dI" % count, data, type_pool + 28)
                    moved = [0] * count
                    for old, new in perm.items():
                        moved[new - 1] = offsets[old - 1]
                    struct.pack_into("<%dI" % count, data, type_pool + 28, *moved)
                    chunk = pos + head
                    while chunk < pos + size:
                        sub, _, sub_size = struct.unpack_from("<HHI", data, chunk)
                        if sub in (0x0201, 0x0202):
                            data[chunk + 8] = perm[data[chunk + 8]]
                        chunk += sub_size
                pos += size
            data = bytes(data)
        out_entries.append((info, data))
    with zipfile.ZipFile(apk + ".tmp", "w") as z:
        for info, data in out_entries:
            z.writestr(info, data)
    os.replace(apk + ".tmp", apk)
    have = dump()

if have != wanted:
    sys.exit("resource ids differ from R.java: packaged %s, R.java %s" % (
        {k: hex(v) for k, v in have.items()}, {k: hex(v) for k, v in wanted.items()}))
print("resource ids agree with R.java (%d)" % len(wanted))
