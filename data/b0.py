# Source of resource "b0": the tables startLevel() and run() read by offset.
# Each entry: (offset, kind, values); kind 'b' = bytes, 'h' = shorts, 'i' = ints.
# pack.py writes them back to back and checks every offset.
import math

# Court points (x, z) in world units (8.8 fixed point; net at x = 0, the player's side
# negative, +z towards the viewer). The court is x -20480..20480, z -12288..12288.
COURT = [
    (-20480, -12288), (20480, -12288), (20480, 12288), (-20480, 12288),  # 0..3 corners
    (-10240, -12288), (10240, -12288),                                   # 4, 5 far side
    (0, -12288), (0, 12288),                # 6 far net post (sprite 104), 7 near post (103)
    (-10240, 12288), (10240, 12288),                                     # 8, 9 near side
    (-20480, 0), (-10240, 0), (0, 0), (10240, 0), (20480, 0),            # 10..14 middle
]
# Court lines as point pairs (the code reads 2 x point). Lines 0..7 are drawn before the
# players (0..2 orange), 8 and 9 are never drawn, 10 and 11 are drawn over the players.
LINES = [(0, 1), (0, 3), (1, 2), (6, 7), (4, 8), (5, 9), (10, 11), (13, 14),
         (0, 0), (0, 0), (3, 7), (7, 2)]
# Target areas: 4 corner points each; 0..3, aimed at from the player's side, on the other
# side, 4..7 on the player's side.
TARGETS = [(5, 1, 14, 13), (6, 5, 13, 12), (13, 14, 2, 9), (12, 13, 9, 7),
           (0, 4, 11, 10), (4, 6, 12, 11), (10, 11, 8, 3), (11, 12, 7, 8)]

# Character pairs: pair 0 is the player's (characters 10 and 11); pair 4w - 3 + m is the
# opponents of world w (1..6), match m (0..3), as (actor 3, actor 4), characters 0..9.
PAIRS = [(10, 11),
         (0, 1), (2, 0), (1, 2), (0, 3),   # world 1
         (3, 1), (2, 3), (4, 0), (3, 4),   # world 2
         (4, 2), (5, 1), (3, 5), (5, 4),   # world 3
         (6, 2), (5, 6), (6, 3), (4, 6),   # world 4
         (7, 5), (6, 7), (8, 1), (7, 8),   # world 5
         (9, 6), (8, 9), (7, 9), (9, 8)]   # world 6

# Player animation per state 0..4 (0 idle, 1 unused so far, 2 run, 3 jump, 4 rush to the
# net): body frames counted from 1 (frame f draws sprite f - 1 on the right side, 14 + f - 1
# on the left), each run ended by a 0. Values stay <= 13 so both sides have the frame.
ANIMS = [[1, 2], [3, 4], [5, 6, 7, 8], [9, 10, 11], [12, 13]]
SEQ, STEPS = [], []
for a in ANIMS:
    STEPS.append((len(a), a[0], len(SEQ), 0))  # steps (not read by the code), first frame,
    SEQ += a + [0]                             # start in the sequence table, 0 (not read)

# AI tuning, one record of 11 ints per character 0..9: field 1 = trigger period (ms),
# field 5 = period while serving (low 16 bits), field 9 = least time before a reaction while
# serving (ms). The other fields are not read by the present code.
TIERS = [1, 1, 1, 2, 2, 3, 4, 4, 5, 5]  # the code's levelTiers
TUNING = []
for t in TIERS:
    TUNING += [0, 1700 - 200 * t, 0, 0, 0, 1500 - 150 * t, 0, 0, 0, 500 - 50 * t, 0]

def decorations(first, second):  # two lists of (flags, x, y); flags: bit 0 clip at the
    out = []                     # ground, bit 1 mirror, bits 2..4 depth layer 0..7
    for lst in (first, second):
        out += [3 * len(lst)] + [v for rec in lst for v in rec]
    return out

TABLES = [
    (0, 'b', [0] * 256),  # firstByteTable: read by startLevel(), used by no present code
    (256, 'b', [0] * 256),  # secondByteTable: the same
    (512, 'h', [round(256 * math.sin(2 * math.pi * i / 256)) for i in range(256)]),  # sine
    (1024, 'b', [c for p in PAIRS for c in p]),
    (1074, 'b', [0] * 17),  # per body frame: 0 head drawn over the body, 1 behind it
    (1091, 'i', [5, 20] * 17),  # left-side head (x, y) per frame: x' = (x + 1) * 2, y' = 2y
    (1227, 'i', [17, 20] * 13),  # right-side head: x' = (x - 15) * 2 + 14, y' = 2y
    (1331, 'i', [6] * 17),  # left-side body x anchor per frame (doubled: body centre)
    (1399, 'i', [6] * 13),  # right-side body x anchor per frame
    (1451, 'b', [1, 1, 1, 0, 0]),  # per state: 1 = can be left at once
    (1456, 'b', [v for s in STEPS for v in s]),
    (1476, 'b', SEQ + [0] * (36 - len(SEQ))),
    # sprite 106: list 0 in world 2, list 1 in world 4 (x gets + 352 at load)
    (1512, 'i', (lambda d: d + [0] * (32 - len(d)))(
        decorations([(0, -120, -4), (2, 100, -4)], [(4, -60, -4), (6, 140, -4)]))),
    # sprite 107: list 0 in world 4, list 1 in world 5
    (1640, 'i', (lambda d: d + [0] * (26 - len(d)))(
        decorations([(8, -150, -6), (10, 60, -6)], [(1, -90, 0), (3, 120, 0)]))),
    # world screens: 4 panel colours per world 0..6, then the fade colours of the lost screen
    (1744, 'i', [0x00B1D7, 0xFFB54B, 0x007CBB, 0xFF8216,  # 0 training
                 0x4FC3F7, 0xFFE0A0, 0x0288D1, 0xFFB74D,  # 1 beach
                 0x90A4AE, 0x5D7480, 0x546E7A, 0xB0BEC5,  # 2 harbour
                 0x607D8B, 0x455A64, 0x37474F, 0x78909C,  # 3 rainy coast
                 0x26C6DA, 0x00838F, 0x006064, 0x4DD0E1,  # 4 lagoon
                 0xA1887F, 0x6D4C41, 0x5D4037, 0xBCAAA4,  # 5 cliffs
                 0x5C6BC0, 0x3949AB, 0x283593, 0x7986CB,  # 6 storm bay
                 0x202020, 0x404040, 0x101010, 0x303030]),
    (1872, 'b', [5, 5, 6, 7, 8, 10, 12]),  # image group of each world 0..6 in a game
    (1879, 'i', [70, 70, 72, 73, 74, 77, 90]),  # ground tile sprite of each world
    # points per won-lost point, 5-0 bonus, special point, target point, bonus
    (1907, 'i', [100, 500, 250, 500, 50]),
    (1927, 'i', [0x7EC8F0, 0x87CEEB, 0xA0C4DC, 0x8C9BA8, 0x7FD8E8, 0xF0B080, 0x5060A0]),  # sky
    (1955, 'i', [v for p in COURT for v in p]),
    (2075, 'i', TUNING),
    (2515, 'b', [2 * p for line in LINES for p in line]),
    (2539, 'b', [p for quad in TARGETS for p in quad]),
    # menu background waves, triangles (x0, y0, cx, cy, x1, y1) in 1/128 of 352 pixels:
    # top (4), middle (6), bottom (8, these sway)
    (2571, 'i', [v for i in range(4) for v in (32 * i, 0, 32 * i + 16, 10, 32 * i + 32, 0)]),
    (2667, 'i', [v for i in range(6) for v in (21 * i, 0, 21 * i + 11, -8, 21 * i + 22, 0)]),
    (2811, 'i', [v for i in range(8) for v in (16 * i, 4, 16 * i + 8, -4, 16 * i + 16, 4)]),
]
END = 3003
