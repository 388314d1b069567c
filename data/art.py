# Source of resources "p" and "g0".."g13": blank placeholder images.
# Every image is one flat palette colour (0 = transparent) of a working size.

# Palette 0, entries 1..15 (entry 0 is transparent); pack.py stores them as RGB565.
PALETTE = [
    0xFFFFFF,  # 1 white
    0x000000,  # 2 black
    0xF0D890,  # 3 sand
    0x87CEEB,  # 4 sky
    0x1E6FB0,  # 5 sea
    0x3C9A3C,  # 6 green
    0xD03030,  # 7 red
    0xFF9600,  # 8 orange
    0xFFE040,  # 9 yellow
    0x8B5A2B,  # 10 brown
    0xF0C090,  # 11 skin
    0x909090,  # 12 grey
    0x203080,  # 13 dark blue
    0xF080B0,  # 14 pink
    0x8040A0,  # 15 purple
]

# Image groups 0..13: (sprite id, width, height, colour, variant ops). Each sprite takes one
# image slot, plus one per variant (op 1 rotate + mirror, 2 rotate 180, 3 rotate + flip,
# 4 mirror); slots are numbered group after group in this order.
BODY = (24, 44, 13)   # body frames: right side 0..12, left side 14..30
HEAD = (24, 24, 11)   # heads 58..69
TILE = (64, 40, 3)    # a world's ground tile
GROUPS = [
    # 0: loaded in a game: body frames, ball shadow, player shadow
    [(s,) + BODY + ([],) for s in range(13)] + [(s,) + BODY + ([],) for s in range(14, 31)]
    + [(49, 16, 6, 2, []), (78, 24, 6, 2, [])],
    # 1: menus and splash: the logo
    [(13, 160, 40, 5, [])],
    # 2: loaded in a game: 82 speaker, 83..85 mouths (drawn over 82), 87/88 net-side stand,
    # 89 popup corner (turned 3 ways), 91..94 walkers, 95 runner, 96 ground strip (>= 170
    # rows), 97 sea, 98..101 flashing strip, 102 cloud, 103/104 near/far net post, 105 sign,
    # 106/107 world decorations, 108/109 bouncers, 110 sun, 111..113 birds
    [(82, 72, 100, 11, []), (83, 72, 100, 0, []), (84, 72, 100, 0, []), (85, 72, 100, 0, []),
     (87, 32, 32, 7, []), (88, 32, 32, 12, []), (89, 28, 28, 1, [1, 2, 3]), (91, 16, 32, 14, [4])]
    + [(s, 16, 32, 14, [4]) for s in (92, 93, 94)]
    + [(95, 16, 16, 10, [4]), (96, 64, 170, 3, []), (97, 64, 26, 5, [])]
    + [(s, 64, 13, 1, []) for s in (98, 99, 100, 101)]
    + [(102, 64, 24, 1, []), (103, 6, 40, 12, []), (104, 6, 40, 12, []), (105, 48, 24, 10, []),
       (106, 48, 48, 6, [4]), (107, 48, 48, 10, [4]), (108, 16, 16, 9, [4]), (109, 16, 16, 8, [4]),
       (110, 40, 40, 9, []), (111, 16, 16, 2, []), (112, 16, 16, 2, []), (113, 16, 16, 2, [])],
    # 3: loaded on the world screens, unloaded in a game: sprites no code draws
    [(41, 8, 8, 9, []), (42, 8, 8, 9, [])],
    # 4: always loaded: world icons (38 locked), world page icon, sparkle, ball frames (also
    # the loading panel and level cursor), trail puffs, difficulty icons, heads, digits
    [(s, 64, 48, 4, []) for s in range(31, 38)] + [(38, 64, 48, 12, []), (39, 64, 48, 4, []),
     (40, 8, 8, 9, [])]
    + [(s, 16, 16, 9, []) for s in range(43, 49)]
    + [(s, 8, 8, 1, []) for s in range(50, 55)]
    + [(56, 24, 24, 12, []), (57, 24, 24, 9, [])]
    + [(s,) + HEAD + ([],) for s in range(58, 70)]
    # digit strip: 0..9, '-', '+', 'x' in 16 x 22 cells; here, not in group 2, because the
    # match summary draws it after the game's groups are freed
    + [(86, 208, 22, 2, [])],
    # 5..8: ground tiles of worlds 0 and 1, 2, 3, 4
    [(70,) + TILE + ([],)], [(72,) + TILE + ([],)], [(73,) + TILE + ([],)], [(74,) + TILE + ([],)],
    # 9: splash picture (146 wide, 200 rows) and title
    [(75, 146, 200, 3, []), (76, 200, 60, 5, [])],
    # 10: ground tile of world 5
    [(77,) + TILE + ([],)],
    # 11: loaded in a game and on the world screens: blinking hint, effects and dust
    [(55, 32, 32, 9, []), (79, 8, 8, 3, []), (80, 8, 8, 3, []), (81, 8, 8, 3, [])],
    # 12: ground tile of world 6
    [(90,) + TILE + ([],)],
    # 13: loaded in a game and at the splash: the world-6 storm cloud
    [(71, 64, 32, 12, [])],
]
