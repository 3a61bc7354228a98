#!/usr/bin/env python3
"""Builds every resource the game loads into ../src/main/resources from texts.txt, levels.txt and
the sheet tables below. Run: python3 res/make_resources.py (byte-identical output on each run)."""
import os
import struct
import sys
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, "..", "src", "main", "resources")


def png(w, h, rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    rows = b"".join(b"\0" + bytes(rgb) * w for _ in range(h))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b""))


def bank(entries):
    offs = [0]
    for e in entries:
        offs.append(offs[-1] + len(e))
    return struct.pack("<H", len(offs)) + b"".join(struct.pack("<I", o) for o in offs) + b"".join(entries)


def sprite(frames, anims=(), glyphs=(), line=0):
    """frames: (w, h, dx, dy), each cut at (0, 0) of one flat image; anims: [[(frame, ticks)]];
    glyphs: (char, frame, advance)."""
    b = struct.pack(">H", len(frames))
    for w, h, dx, dy in frames:
        b += struct.pack(">6h", 0, 0, w, h, dx, dy)
    b += struct.pack(">H", len(anims))
    for a in anims:
        b += struct.pack(">H", len(a)) + b"".join(struct.pack(">HB", f, t) for f, t in a)
    b += struct.pack(">H", len(glyphs)) + b"".join(struct.pack(">HHB", ord(c), f, adv) for c, f, adv in glyphs)
    return b + struct.pack(">B", line)


def image_size(frames):
    return max(f[0] for f in frames), max(f[1] for f in frames)


# ---- sheets -------------------------------------------------------------------------------------
NARROW = ".,!'|:;"


def font(wide, narrow, space, advance, colon, line):
    glyphs = [(" ", 0xFFFF, space)]
    for c in map(chr, range(33, 127)):
        narrow_c = c in NARROW
        glyphs.append((c, int(narrow_c), colon if c == ":" else narrow[0] + 1 if narrow_c else advance))
    return [wide, narrow], glyphs, line


STD_FRAMES, STD_GLYPHS, STD_LINE = font((4, 6, 0, 0), (1, 6, 0, 0), 3, 5, 4, 7)
MENU_FRAMES, MENU_GLYPHS, MENU_LINE = font((5, 7, 0, 0), (2, 7, 0, 0), 4, 6, 3, 8)

TILE = [(18, 21, 0, 0)] * 8
FACES = [(14, 16, -7, -8)] * 42
TURN = [(18, 21, 0, 0)] * 4
TURN_ANIMS = [[(0, 1)]] * 4 + [[(1, 2), (2, 2), (3, 2)]]
HAND = [(12, 14, -1, -1)] * 8 + [(12, 14, -11, -1)] * 8
HAND_ANIMS = [[(0, 1)], [(1, 2), (2, 2), (1, 2)], [(3, 2), (4, 2), (3, 2), (4, 2)],
              [(11, 2), (12, 2), (11, 2), (12, 2)], [(5, 4), (6, 4)], [(13, 4), (14, 4)]]
MISC = [(10, 10, -10, -10)] * 3 + [(9, 7, 0, 0), (9, 7, -11, -62), (5, 7, -11, -62), (14, 20, 0, 0),
                                   (16, 21, 0, 0), (7, 4, 0, 0), (4, 7, 0, 0), (4, 7, 0, 0), (7, 4, 0, 0),
                                   (4, 5, 0, 0), (9, 6, 0, 0), (7, 6, 0, 0), (14, 16, 0, 0)]
MISC_ANIMS = [[(0, 3), (1, 3), (2, 3), (1, 3)]]
GUIDE = [(38, 40, 24, -13)] * 23
GUIDE_ANIMS = [[(1, 2), (2, 2), (3, 2), (0, 2)], [(3, 2), (2, 2), (1, 2)],
               [(f, 2) for f in range(4, 14)], [(f, 2) for f in range(14, 22)] + [(21, 2), (21, 2)],
               [(0, 2)], [(0, 2)], [(0, 2), (1, 2), (2, 2), (3, 2)], [(0, 2), (22, 2), (0, 2)], [(22, 2), (0, 2)]]
DIALOG = [(128, 36, -64, 29)] + [(8, 8, 0, 0)] * 8 + [(5, 11, 0, 0), (11, 11, 0, 0), (5, 11, 0, 0)] * 2
WINLOSE = [(96, 20, -48, -10)] * 2
MENU = [(128, 127, -64, -63), (124, 9, -62, -4), (116, 82, -58, -41), (120, 56, -60, -27), (20, 25, -52, -5),
        (128, 127, -64, -63), (120, 3, -60, -15), (128, 127, -64, -63), (100, 44, -50, -28), (104, 38, -52, -19)]
FIREWORKS = [(s, s, -s // 2, -s // 2) for s in range(4, 22, 2)]
FIREWORKS_ANIMS = [[(f, 1) for f in range(9)]]
BALL = [(100, 20, -50, -47)] + [(25, 20, -50 + 25 * i, -47) for i in range(4)]
INTERFACE = [(128, 10, -64, -63), (29, 8, -34, -62), (30, 8, 34, -62), (26, 8, -8, -62), (128, 10, -64, 54),
             (20, 8, -12, -62), (20, 8, 20, -62), (20, 8, 40, -62), (128, 10, -64, -63), (8, 8, 0, 0),
             (8, 8, 0, 0), (10, 7, 0, 0)]
PREVIEW = [(16, 21, -8, -10)] * 4
MATCH = [(6, 6, -3, -3), (10, 10, -5, -5), (14, 14, -7, -7)]
MATCH_ANIMS = [[(0, 1), (1, 1), (2, 1), (1, 1)]]
DRAGON = [(80, 60, -40, -48)] * 4
DRAGON_ANIMS = [[(f, 4)] for f in range(4)]

# png name -> (frames, colour)
PNGS = {"tile": (TILE, (240, 230, 200)), "tile_turn": (TURN, (220, 210, 180)),
        "cursor_hand": (HAND, (255, 255, 255)), "cursor_handRed": (HAND, (255, 60, 60)),
        "font_menu": (MENU_FRAMES, (255, 240, 120)), "font_menu_highlight": (MENU_FRAMES, (255, 255, 255)),
        "menu": (MENU, (40, 90, 60)), "font_std": (STD_FRAMES, (20, 20, 20)), "misc": (MISC, (255, 160, 0)),
        "guide": (GUIDE, (200, 60, 160)), "dialog": (DIALOG, (255, 255, 230)), "win_lose_EN": (WINLOSE, (230, 40, 40)),
        "match_mini": (MATCH, (255, 255, 0)), "fireworks": (FIREWORKS, (255, 100, 200)),
        "preview": (PREVIEW, (120, 200, 120)), "ball": (BALL, (80, 80, 200)), "dragon": (DRAGON, (0, 160, 80)),
        "interface": (INTERFACE, (90, 50, 30)), "tileset_trad": (FACES, (200, 40, 40)),
        "tileset_fruit": (FACES, (230, 120, 0)), "tileset_plant": (FACES, (40, 150, 40)),
        "tileset_sea": (FACES, (30, 90, 200))}


def sprite_banks():
    hand = sprite(HAND, HAND_ANIMS)
    faces = sprite(FACES)
    return {
        "2": bank([sprite(MENU_FRAMES, (), MENU_GLYPHS, MENU_LINE), sprite(MENU),
                   sprite(MENU_FRAMES, (), MENU_GLYPHS, MENU_LINE)]),
        "3": bank([sprite(STD_FRAMES, (), STD_GLYPHS, STD_LINE)]),
        "4": bank([faces]), "5": bank([faces]), "6": bank([faces]), "7": bank([faces]),
        "8": bank([sprite(TILE)]),
        "9": bank([sprite(FIREWORKS, FIREWORKS_ANIMS)]),
        "10": bank([hand, sprite(TURN, TURN_ANIMS), sprite(MISC, MISC_ANIMS), sprite(GUIDE, GUIDE_ANIMS),
                    sprite(DIALOG), hand, sprite(WINLOSE)]),
        "11": bank([sprite(INTERFACE), sprite(BALL), sprite(PREVIEW)]),
        "12": bank([sprite(MATCH, MATCH_ANIMS)]),
        "13": bank([sprite(DRAGON, DRAGON_ANIMS)]),
    }


# ---- texts --------------------------------------------------------------------------------------
def read_texts():
    with open(os.path.join(HERE, "texts.txt"), encoding="latin-1") as f:
        return [line.rstrip("\n").replace("\\n", "\n") for line in f]


def text_width(line):
    adv = {g[0]: g[2] for g in STD_GLYPHS}
    return sum(adv.get(c, 3) for c in line)


# ---- levels -------------------------------------------------------------------------------------
def read_levels():
    levels = []
    with open(os.path.join(HERE, "levels.txt")) as f:
        blocks = f.read().strip().split("\n\n")
    for blk in blocks:
        if blk.startswith("#"):
            continue
        lines = blk.split("\n")[1:]
        layers, cur = [], []
        for line in lines + ["-"]:
            if line == "-":
                assert len(cur) == 5, blk
                layers.append(cur)
                cur = []
            else:
                assert len(line) == 7, line
                cur.append([-1 if ch == "." else 0 if ch == "X" else int(ch) for ch in line])
        levels.append(layers)
    return levels


def rle(cells):
    out, i = bytearray(), 0
    while i < len(cells):
        v, n = cells[i], 1
        cap = 128 if v == -1 else 32
        while i + n < len(cells) and cells[i + n] == v and n < cap:
            n += 1
        out.append(0x80 | (n - 1) if v == -1 else ((n - 1) << 2) | v)
        i += n
    return bytes(out)


def level_file(levels):
    recs = [struct.pack(">i", len(lv)) + rle([v for ly in lv for row in ly for v in row]) for lv in levels]
    ends, total = [], 0
    for r in recs:
        total += len(r)
        ends.append(total)
    return struct.pack(">i", len(recs)) + b"".join(struct.pack(">i", e) for e in ends) + b"".join(recs)


def tiles_of(lv):
    return [(l, r, c, v) for l, ly in enumerate(lv) for r, row in enumerate(ly) for c, v in enumerate(row) if v != -1]


def pix(t):
    l, r, c, v = t
    return c * 15 - 3 * l + (7 if v in (1, 3) else 0), r * 17 - 3 * l + (8 if v in (2, 3) else 0)


def free_tiles(tiles, alive):
    """The game's rules (countFreedoms): free = nothing on the layer above within 15 x 17 px of the
    tile shifted 3 px up-left, and no tile exactly 15 px left or right (within 17 px vertically)."""
    out = []
    for i in alive:
        l, r, c, _ = tiles[i]
        x, y = pix(tiles[i])
        left = right = False
        covered = False
        for j in alive:
            lj, rj, cj, _ = tiles[j]
            if abs(rj - r) > 1 or abs(cj - c) > 1:
                continue
            xj, yj = pix(tiles[j])
            if lj == l + 1 and abs(x - 3 - xj) < 15 and abs(y - 3 - yj) < 17:
                covered = True
                break
            if lj == l and abs(y - yj) < 17 and abs(x - xj) == 15:
                left, right = left or cj < c, right or cj > c
        if not covered and not (left and right):
            out.append(i)
    return out


def solvable(tiles):
    dead = set()

    def go(alive):
        if not alive:
            return True
        if alive in dead:
            return False
        free = sorted(free_tiles(tiles, alive), key=lambda i: -tiles[i][0])
        for a in range(len(free)):
            for b in range(a + 1, len(free)):
                if go(alive - {free[a], free[b]}):
                    return True
        dead.add(alive)
        return False
    sys.setrecursionlimit(10000)
    return go(frozenset(range(len(tiles))))


def check_levels(levels):
    assert len(levels) == 41, "40 levels plus the tutorial level (index 40)"
    for i, lv in enumerate(levels):
        t = tiles_of(lv)
        assert 1 <= len(lv) <= 5 and len(t) >= 4 and len(t) % 2 == 0, "level %d: %d tiles" % (i, len(t))
        assert solvable(t), "level %d cannot be emptied" % i
    t = tiles_of(levels[40])
    free = free_tiles(t, frozenset(range(len(t))))
    # (0,0,0) is marked by the tutorial; freeCells[5] is lifted; the fixed-seed deal hangs past 16.
    assert (0, 0, 0) in [x[:3] for x in t], "tutorial: cell (0,0,0) empty"
    assert len(free) >= 6 and len(free) < len(t) and len(t) <= 16, "tutorial: free/blocked cells"


# ---- music --------------------------------------------------------------------------------------
def vlq(n):
    out = [n & 0x7F]
    while n > 127:
        n >>= 7
        out.insert(0, 0x80 | (n & 0x7F))
    return bytes(out)


def midi(program, notes, step):
    ev = b"\0\xff\x51\x03\x07\xa1\x20" + b"\0" + bytes([0xC0, program])
    for n in notes:
        ev += b"\0" + bytes([0x90, n, 100]) + vlq(step) + bytes([0x80, n, 0])
    ev += b"\0\xff\x2f\0"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(ev)) + ev


TRACKS = [(80, [48, 47], 24), (0, [72], 48), (0, [60, 64, 67, 72, 76, 79, 84], 24), (0, [67, 63, 60, 55], 48),
          (11, [79, 84], 12), (9, [72, 67], 24), (12, [60, 67, 64, 71], 12), (0, [60, 62, 64, 67, 69, 67, 64, 62], 48),
          (11, [84, 88, 91], 12), (9, [64], 24), (0, [72, 79], 24)]


# ---- output -------------------------------------------------------------------------------------
def build():
    texts = read_texts()
    assert len(texts) >= 248, len(texts)
    for i, s in enumerate(texts):
        assert s and "\0" not in s, i
        for line in s.split("\n"):
            assert text_width(line) <= 110, "text %d too wide: %r" % (i, line)
    levels = read_levels()
    check_levels(levels)
    files = {"0": bank([b"".join(s.encode("latin-1") + b"\0" for s in texts)]),
             "1": bank([png(112, 72, (0, 0, 0)), png(128, 127, (30, 60, 120))]),
             "18": bank([midi(*t) for t in TRACKS]),
             "LevelData": level_file(levels)}
    assert len(files["LevelData"]) <= 5120
    files.update(sprite_banks())
    bg = [(30, 60, 30), (60, 90, 40), (40, 110, 90), (170, 150, 100), (140, 40, 60), (100, 100, 100),
          (20, 60, 140), (200, 100, 40)]
    for k in range(4):
        files[str(14 + k)] = bank([png(32, 32, bg[2 * k]), png(32, 32, bg[2 * k + 1])])
    for name, (frames, colour) in PNGS.items():
        files[name + ".png"] = png(*image_size(frames), colour)
    os.makedirs(OUT, exist_ok=True)
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)
    print("%d files written to %s" % (len(files), os.path.normpath(OUT)))


if __name__ == "__main__":
    build()
