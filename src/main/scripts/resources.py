#!/usr/bin/env python3
"""Writes the MIDlet's resources into src/main/resources, in their plainest working form.

p: the build labels, records {u8 key, UTF value}. l<lang>_<bank>: string bundles and r<bank>:
binary bundles, both a u32 file length, a u32 entry count and u32 entry offsets, then the
entries. A string entry is one UTF string; an entry that the code does not parse holds its own
id ("bank.entry"). Images are blank 1x1 PNG placeholders.
Run: python3 src/main/scripts/resources.py
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'resources')

LABELS = {1: '0', 2: '0'}

# bank: (entry count, {entry: text}) for language 0
STRINGS = {
    0: (4, {0: 'English', 1: 'en'}),
    23: (13, {}),
}


def utf(text):
    data = text.encode('utf-8')
    return struct.pack('>H', len(data)) + data


def bundle(entries):
    head = 8 + 4 * len(entries)
    offsets, pos = [], head
    for e in entries:
        offsets.append(pos)
        pos += len(e)
    return struct.pack('>II', pos, len(entries)) + b''.join(struct.pack('>I', o) for o in offsets) + b''.join(entries)


def png():
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', 1, 1, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(b'\0\0\0\0\0')) + chunk(b'IEND', b''))


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def main():
    os.makedirs(OUT, exist_ok=True)
    write('p', b''.join(struct.pack('>B', k) + utf(v) for k, v in sorted(LABELS.items())))
    for bank, (count, texts) in STRINGS.items():
        write('l0_%d' % bank, bundle([utf(texts.get(i, '%d.%d' % (bank, i))) for i in range(count)]))


if __name__ == '__main__':
    main()
