"""Builds the resource archive (bin, bin0) with placeholder art and silent music (1.mid, 2.mid)."""
import os
import struct
import sys
import zlib

import levels  # tools/levels.py: TILE_COUNTS {stage: tile ids}, FILES {archive name: bytes}

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = sys.argv[1] if len(sys.argv) > 1 else os.path.join(ROOT, 'src', 'main', 'resources')


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


def png(w, h, rgb):
    """A w x h PNG of one flat colour, 8-bit RGB."""
    rows = (b'\0' + bytes(rgb) * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def midi(ticks):
    """Format 0, 96 ticks per quarter at 120 bpm; one velocity-0 note, end of track after ticks."""
    vlq = bytes([0x80 | ticks >> 7, ticks & 0x7f])
    track = (b'\0\xff\x51\x03\x07\xa1\x20' + b'\0\x90\x3c\x00' + vlq + b'\x80\x3c\x00'
             + b'\0\xff\x2f\x00')
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def sprite(w, h, frames):
    """One tile covering the sheet; one piece per frame, flipped (flag 1, x offset w) for frames
    12..15, the walk frames facing left."""
    tile = bytes([4, 0, 0, w, h])
    frame = bytes([frames]) + b''.join(
        struct.pack('bbbbb', 1, 0, 1, w, 0) if 12 <= f <= 15 else struct.pack('bbbbb', 1, 0, 0, 0, 0)
        for f in range(frames))
    return tile, frame


IMAGES = [('theme', 176, 208), ('logo', 64, 64), ('light', 16, 2), ('title', 100, 20),
          ('arrow', 8, 8), ('gameover', 176, 208), ('dialog', 72, 8), ('number', 80, 10),
          ('item', 56, 8), ('mainmenustring', 50, 91), ('player1', 23, 43), ('enemy', 21, 43),
          ('enemy2', 21, 43), ('army', 21, 43), ('student', 21, 40), ('guest', 21, 40),
          ('car', 80, 63), ('box', 24, 24), ('boxempty', 24, 24), ('boss1', 40, 66),
          ('boss2', 40, 66), ('boss3', 40, 66)]
IMAGES += [('tile%d' % s, 16 * n, 16) for s, n in sorted(levels.TILE_COUNTS.items())]

# (tile file, frame file, width, height, frame count as Sprite.draw can ask)
SPRITES = [('playerTile', 'playerFrame', 23, 43, 36), ('enemyTile', 'enemyFrame', 21, 43, 24),
           ('enemyTile2', 'enemyFrame2', 21, 43, 24), ('armyTile', 'armyFrame', 21, 43, 24),
           ('boss1Tile', 'boss1Frame', 40, 66, 30), ('studentTile', 'studentFrame', 21, 40, 16),
           ('guestTile', 'guestFrame', 21, 40, 1), ('carTile', 'carFrame', 80, 63, 1),
           ('boxTile', 'boxFrame', 24, 24, 1)]

files = {}
for i, (name, w, h) in enumerate(IMAGES):
    files[name + '.png'] = png(w, h, ((i * 97 + 40) % 256, (i * 53 + 90) % 256, (i * 181 + 140) % 256))
for tname, fname, w, h, n in SPRITES:
    files[tname + '.bin'], files[fname + '.bin'] = sprite(w, h, n)
files.update(levels.FILES)

os.makedirs(OUT, exist_ok=True)
header, offset = ['%d' % len(files), '0'], 0
for name, data in files.items():
    header += [name, '%d' % len(data), '0', '%d' % offset]
    offset += len(data)
with open(os.path.join(OUT, 'bin'), 'wb') as f:
    f.write(''.join(s + '\r\n' for s in header).encode('ascii'))
with open(os.path.join(OUT, 'bin0'), 'wb') as f:
    f.write(b''.join(files.values()))
for name, ticks in (('1.mid', 192), ('2.mid', 384)):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(midi(ticks))
print('%d files, %d bytes in %s' % (len(files), offset, OUT))
