#!/usr/bin/env python3
"""Packs the readable sources in data/ into the game's resources in src/main/resources:
i (index.py + art.py), l (labels.txt), p and g0..g13 (art.py), s (index.py), b0 (b0.py).
All numbers big-endian, as DataInputStream reads them. Run: python3 data/pack.py"""
import os, re, struct, sys

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')
sys.path.insert(0, HERE)
import art, b0, index


def labels():
    out = []
    for n, line in enumerate(open(os.path.join(HERE, 'labels.txt'), encoding='utf-8')):
        num, text = line.rstrip('\n').split(' ', 1)
        assert int(num) == n, 'labels.txt line %d is numbered %s' % (n + 1, num)
        out.append(re.sub(r'\\(n|\\|0[0-7][0-7])', lambda m: {'n': '\n', '\\': '\\'}.get(
            m.group(1)) or chr(int(m.group(1), 8)), text))
    assert len(out) == 163
    return out


def utf(s):  # DataOutputStream.writeUTF (no NUL or supplementary characters here)
    data = s.encode('utf-8')
    return struct.pack('>H', len(data)) + data


def blank_sound(kind):
    if kind == 1:  # MIDI: format 0, one track holding only its end
        return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 4) + b'\x00\xff\x2f\x00'
    if kind == 2:  # Nokia Smart Messaging tone: one pattern holding one 1/16 pause
        bits = ('00000010' '0100101' '0'      # 2 commands: ringing-tone programming, filler
                '0011101' '001' '0000'        # sound, basic song, no title
                '00000001' '000' '00' '0000'  # 1 pattern: header, pattern A, no loop
                '00000001' '001' '0000' '100' '00')  # 1 instruction: note, pause, 1/16
        bits += '0' * (-len(bits) % 8) + '00000000'
        return bytes(int(bits[i:i + 8], 2) for i in range(0, len(bits), 8))
    return b''


def image(w, h, colour, ops):  # one loadFrame record
    assert 0 < w and 0 < h and w * h + h + 17 * (((w + 1) * h + 4086) // 4087) + 3 * 16 + 110 <= 33789
    return (struct.pack('>HHB', w, h, 0) + bytes([colour]) * (w * h)
            + struct.pack('>bB', 0, len(ops)) + bytes(ops))


def main():
    os.makedirs(OUT, exist_ok=True)
    files = {}

    # p: one palette, 16 entries, entry 0 transparent
    pal = bytes([1, len(art.PALETTE) + 1])
    for c in art.PALETTE:
        pal += struct.pack('>H', (c >> 19 & 31) << 11 | (c >> 10 & 63) << 5 | (c >> 3 & 31))
    files['p'] = pal

    # g0..g13, image group bounds and the sprite -> slot table
    bounds, slot_of, slot = [], {}, 0
    for g, sprites in enumerate(art.GROUPS):
        bounds.append(slot)
        data = b''
        for sid, w, h, colour, ops in sprites:
            assert sid not in slot_of
            slot_of[sid] = slot
            slot += 1 + len(ops)
            data += image(w, h, colour, ops)
        if data:
            files['g%d' % g] = data
    bounds.append(slot)
    assert slot <= 126 and sorted(slot_of) == list(range(114)) and len(bounds) == 15

    # l: block after block
    texts, B = labels(), index.TEXT_BLOCKS
    l, text_offsets = b'', []
    for blk in range(5):
        text_offsets.append(len(l))
        l += b''.join(utf(t) for t in texts[B[blk]:B[blk + 1]])
    assert B[5] == 163
    files['l'] = l

    # s: sounds back to back in id order
    snd, sound_offsets, sound_sizes = b'', [], []
    for kind, _ in index.SOUNDS:
        data = blank_sound(kind)
        sound_offsets.append(len(snd))
        sound_sizes.append(len(data))
        snd += data
    files['s'] = snd

    # i: sound types, 450 shorts, 27 ints
    menus = [None] * 27
    desc = []
    for m in sorted(index.MENUS):
        menus[m] = len(desc)
        desc += index.MENUS[m]
    for m, same in index.MENU_SAME_AS.items():
        menus[m] = menus[same]
    assert None not in menus and len(desc) <= 126
    items = [v for item in index.ITEMS for v in item]
    assert len(items) == 128
    short = (index.KEYS + B + bounds + [slot_of[sid] for sid in range(114)]
             + [len(index.SOUNDS), 0] + [n for _, n in index.SOUNDS]
             + desc + [0] * (126 - len(desc)) + menus + items)
    assert len(index.KEYS) == 21 and len(index.SOUNDS) == 11 and len(short) == 450
    ints = text_offsets + sound_offsets + sound_sizes
    assert len(ints) == 27
    files['i'] = (bytes(kind for kind, _ in index.SOUNDS) + struct.pack('>450h', *short)
                  + struct.pack('>27i', *ints))

    # b0
    out = b''
    for offset, kind, values in b0.TABLES:
        assert len(out) == offset, 'b0 table at %d starts at %d' % (offset, len(out))
        out += struct.pack('>%d%s' % (len(values), kind), *values)
    assert len(out) == b0.END
    files['b0'] = out

    for name, data in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
    print('wrote %s to %s' % (' '.join(sorted(files, key=lambda n: (len(n), n))), os.path.normpath(OUT)))


if __name__ == '__main__':
    main()
