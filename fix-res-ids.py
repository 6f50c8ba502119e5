# Debian's aapt numbers the type attr 1 and color 2, where R.java says color is 1:
# this swaps type ids 1 and 2 in the resources.arsc of the apk given.
import struct, sys, zipfile

def swap_types(arsc):
    pos = struct.unpack_from('<H', arsc, 2)[0]
    while pos < len(arsc):
        kind, header, size = struct.unpack_from('<HHI', arsc, pos)
        if kind == 0x0200:  # package: swap its first two type names, then walk its chunks
            names = pos + struct.unpack_from('<I', arsc, pos + 268)[0]
            offsets = names + struct.unpack_from('<H', arsc, names + 2)[0]
            arsc[offsets:offsets + 8] = arsc[offsets + 4:offsets + 8] + arsc[offsets:offsets + 4]
            size = header
        elif kind in (0x0201, 0x0202) and arsc[pos + 8] in (1, 2):
            arsc[pos + 8] = 3 - arsc[pos + 8]
        pos += size

apk = sys.argv[1]
with zipfile.ZipFile(apk) as z:
    entries = {info: bytearray(z.read(info)) for info in z.infolist()}
with zipfile.ZipFile(apk, 'w') as z:
    for info, data in entries.items():
        if info.filename == 'resources.arsc':
            swap_types(data)
        z.writestr(info, bytes(data))
