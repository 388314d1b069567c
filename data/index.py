# Source of resource "i" (read by run(): 11 sound-type bytes, 450 shorts, 27 ints).
# The image group bounds and sprite slots come from art.py; the text block and sound
# offsets in the 27 ints are computed by pack.py.

# Key index = key code + 50 (keyPressed keeps codes -50..59 only).
UP, DOWN, LEFT, RIGHT, FIRE, LSK, RSK = -1, -2, -3, -4, -5, -6, -7
def k(code):
    return code + 50
def digit(ch):
    return k(ord(ch))

# shortTable[0..20]: the key lists; run() passes them as count << 16 | start.
KEYS = [
    k(UP), digit('2'),                             # [0,1]   131072 up
    k(DOWN), digit('8'),                           # [2,3]   131074 down
    k(FIRE), k(LSK), digit('5'), k(FIRE),          # [4..7]  262148 select; [4] is also pressed
                                                   #         by the splash when it ends
    k(RSK), k(RSK),                                # [8,9]   131080 in-game menu (pause)
    k(FIRE), k(LSK), digit('5'), k(RSK), k(UP),    # [10..14] 327690 dismiss the splash
    k(RIGHT), digit('6'),                          # [15,16] 131087 right: bar +8, next world
    k(LEFT), digit('4'),                           # [17,18] 131089 left: bar -8, previous world
    digit('5'), k(FIRE),                           # [19,20] 131091 special shot
]
# Hard-coded in the code: 43 (right soft key, back/no/exit/pause) and the digits of the codes.

# shortTable[21..26]: first label of text blocks 0..4, then the end. Block 0 = labels 0..51,
# block 4 = labels 52..162; blocks 1, 2, 3 are empty, so whatever block a caller loads or
# clears (loadTexts, loadText(1/3), unloadText(1/3)), every label stays resident.
TEXT_BLOCKS = [0, 52, 52, 52, 52, 163]

# Sound ids 0..10: (type, slot). Types: 1 MIDI (player slots 0..5), 2 Nokia tone (Sound
# slots 0..4). pack.py writes the smallest valid blank data of each type. MIDI rather than
# WAV for the jingles: a host without an audio line (a headless emulator) still makes MIDI
# players, not WAV ones.
SOUNDS = [
    (1, 0),  # 0 title music, when the splash starts
    (1, 1),  # 1 new game; training finished
    (1, 2),  # 2 match won
    (1, 3),  # 3 match lost
    (1, 4),  # 4 world completed
    (1, 5),  # 5 match start
    (2, 0),  # 6 not played by the present code
    (2, 1),  # 7 not played by the present code
    (2, 2),  # 8 not played by the present code
    (2, 3),  # 9 point over (with a vibration)
    (2, 4),  # 10 training cues
]

# Menus: type 0 list (0, title label, count, item ids; -1 = empty entry),
# type 1 page (1, title label, kind, arg: kind 1 = labels[arg], kind 3 = labels[76] with the
# scores, kind 2 = the record 4200 + arg with its date), type 2 screen (2, title label). Titles are drawn only while a game runs.
MENUS = {
    # Main menu. At its first show the code hides item 16 without X-Mrg-GMG-URL, puts 16
    # where item 4 stands (after item 3), removes item 3 and puts 21 before 4, giving
    # continue, new game, more games, characters, help, options, records, about, exit.
    0: [0, 19, 9, 0, 1, 3, 4, 2, 18, 17, 5, -1],
    1: [0, 12, 2, 19, 20, 13],             # records: all worlds, the first world's record, back
    7: [1, 67, 3, 0],                      # best score of each world and the total
    21: [1, 78, 2, 1],                     # record 4201: the first world's best score and its date
    2: [0, 20, 4, 11, 2, 4, 12],           # in-game menu: resume, options, help, quit game
    3: [1, 13, 1, 4],                      # about (the code appends "\n\n" + labels[2])
    4: [0, 3, 5, 6, 10, 8, 7, 13],         # options: sound, volume, vibration, reset, back
    5: [1, 5, 1, 6],                       # help
    8: [2, 25],                            # world picker
    9: [2, 99],                            # match list of the world
    10: [0, 15, 11, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 13],  # characters met, back
}
for n in range(10):                        # 11..20: character n's page (portrait 58 + n)
    MENUS[11 + n] = [1, 86 + n, 1, [21, 22, 23, 24, 49, 50, 63, 64, 65, 66][n]]
# Menus the code never opens (6 is the slider page run() handles; none leads there) share
# the help page's descriptor.
MENU_SAME_AS = {6: 5, 22: 5, 23: 5, 24: 5, 25: 5, 26: 5}

# Items 0..31: (action, param, flag, label). Actions: 1 open menu param, 2 command,
# 3 game command, 4 toggle saveData[param], 5 volume bar. Param 1 on actions 2 and 3 asks
# labels[54] "%1?" first. Flags: 0 shown, 1 greyed, 2 hidden.
ITEMS = [
    (3, 0, 2, 0),    # 0 continue: shown by the code when a tournament is saved; opens menu 9
    (3, 0, 0, 1),    # 1 new game: the code sets action 3 and param 0/1; opens menu 8
    (1, 4, 0, 3),    # 2 options
    (0, 0, 2, 67),   # 3 place holder, removed from menu 0 at its first show
    (1, 5, 0, 5),    # 4 help
    (2, 1, 0, 7),    # 5 exit, confirmed
    (4, 0, 0, 8),    # 6 sound on/off
    (2, 1, 0, 11),   # 7 reset records, confirmed
    (4, 1, 0, 10),   # 8 vibration on/off
    (2, 1, 0, 62),   # 9 enable sound: the question asked at start-up
    (5, 0, 0, 9),    # 10 volume bar
    (2, 0, 0, 16),   # 11 resume
    (3, 1, 0, 17),   # 12 quit game, confirmed
    (2, 0, 0, 18),   # 13 back
    (2, 0, 0, 52),   # 14 yes (dialog)
    (2, 0, 0, 53),   # 15 no (dialog)
    (2, 0, 0, 14),   # 16 more games: opens X-Mrg-GMG-URL
    (1, 3, 0, 13),   # 17 about
    (1, 1, 0, 12),   # 18 records
    (1, 7, 0, 67),   # 19 all worlds' records
    (1, 21, 0, 78),  # 20 the first world's record
    (1, 10, 1, 15),  # 21 characters: greyed by the code until training is done
] + [(1, 11 + n, 2, 86 + n) for n in range(10)]  # 22..31 character n, shown once met
