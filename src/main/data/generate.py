#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources/, in the plainest form the readers take.

Files: /EN (text pack: string slots 0, 1, 2), /DIALOG (dialog script), /1 (the 17 sound clips),
/2 (fonts and palette), /3 (square-root table, then per chapter map actors, cinematics and tile
layers), /4 (splash, title, menu background, UI sheet), /7 (sprite sheets, entry = sprite slot).
The art is blank: every sheet frame has a size and no pixels (Sprite2 draws it as a box).
Every text is a plain label of the role the code gives it; none comes from any product.
Rerun from the project root after any change here:  python3 src/main/data/generate.py
(--describe prints the units of each chapter's area instead).
Standard library only. The byte layouts follow the Java readers named at each writer.
"""
import json
import os
import struct
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, "..", "resources")
TABLES = os.path.join(HERE, "..", "java", "GameTables.java")


# ---- Archive container (GameCanvas openEntries/computeChunkOffsets/seekEntry, little-endian) ----
# u16 entryTotal, u16 partCount (1), u16 firstEntry of part 0 (0), i32 offset[n + 1] counted from
# the start of the file, then the entries. seekEntry reads an entry's first byte into lastByte and
# ignores it, so each entry gets one pad byte in front.
def archive(entries):
    size = 6 + 4 * (len(entries) + 1)
    offsets, body = [], b""
    for e in entries:
        offsets.append(size + len(body))
        body += b"\0" + e
    offsets.append(size + len(body))
    head = struct.pack("<HHH", len(entries), 1, 0)
    return head + struct.pack("<%di" % len(offsets), *offsets) + body


# ---- Typed object (GameCanvas readObject, read after the pad byte, little-endian) ----
# u8 hdr: t = hdr >> 4, f = hdr & 7, bit 8 set: u16 length, else u8 length.
# f 0 byte[]; f 1 short[] (t 1: i16 values); f 2 int[] (t 2: i32 values);
# f 4/5/6 with t 2: byte[][]/short[][]/int[][] whose rows are typed objects themselves.
def _head(t, f, n):
    if n > 255:
        return struct.pack("<BH", t << 4 | 8 | f, n)
    return struct.pack("<BB", t << 4 | f, n)


def obj_shorts(values):
    return _head(1, 1, len(values)) + struct.pack("<%dh" % len(values), *values)


def obj_ints(values):
    return _head(2, 2, len(values)) + struct.pack("<%di" % len(values), *values)


def obj_ints16(values):
    # int[] stored as i16 (t 1): half the size, for tables whose values fit
    return _head(1, 2, len(values)) + struct.pack("<%dh" % len(values), *values)


def obj_rows(rows, f):
    # f 5: short[][] of obj_shorts rows, f 6: int[][] of obj_ints rows
    return _head(2, f, len(rows)) + b"".join(rows)


# ---- Text pack "/" + language code (GameCanvas loadEntry/readEntry/lookupString) ----
# Archive entry k holds one string slot: u8 slot, i32 count (<= 2048), i32 end[1..count] (LE),
# UTF-8 data; string s is data[end[s - 1]:end[s]] (end[0] = 0). Text id = slot * 2048 + s.
# An empty string reads as null, so every id the code reads is given at least one byte.
def string_table(slot, texts):
    ids = [i - slot * 2048 for i in texts if i >> 11 == slot]
    data, ends = b"", []
    for s in range(max(ids) + 1):
        data += texts.get(slot * 2048 + s, "").encode("utf-8")
        ends.append(len(data))
    return struct.pack("<Bi", slot, len(ends)) + struct.pack("<%di" % len(ends), *ends) + data


# ---- Dialog script /DIALOG entry 0 (DialogScript.loadBlock, big-endian) ----
# i16 blockCount, u16 blockOffset[blockCount] (from the start of the entry's bytes); block: i16 id,
# i16 textX (< 0: portrait layout), i16 textY, i16 stepCount; step: i16 left, i16 right, i16 text,
# u8 flags (1: the left speaker talks), u8 modes (1: shake), s8 cueCount, cueCount x 5 i16
# (time, left anim, left next, right anim, right next), u8 iconFrame, u8 stepFlags, u8 stepDelay,
# i16 param. left/right: 0-39 speaker (portrait DialogScript.sprIds[op], name text 207 + op), -1
# none, or in the left field a mode: 100 box, 101 box with icon (frame iconFrame of sheet 2; 2 plays
# sound 14), 102 full-screen text, 103 helper,
# 106 box titled by text <right>, 107 silent step, 108 yes/no (choice 1 yes triggers the dialog's
# script, choice 2 no triggers params[18] of the zone; the dialog ends on the answer; it needs a
# zone as DialogScript.currentEvent, so never in a dialog a cinematic opens), 112 saving (text and
# dots, saves the game, ends the dialog).
def step(left, right, text, left_talks=0):
    return struct.pack(">hhhBBbBBBh", left, right, text, left_talks, 0, 0, 0, 0, 0, 0)


def script(blocks):
    offset = 2 + 2 * len(blocks)
    table, body = struct.pack(">h", len(blocks)), b""
    for bid, steps in blocks:
        table += struct.pack(">H", offset + len(body))
        body += struct.pack(">hhhh", bid, -1, 0, len(steps)) + b"".join(steps)
    return table + body


# Speakers 0 and 1 (portrait sprites 3 and 4). Nothing loads the portraits but DialogScript's right
# side, which loads its sheet when it is missing; the left side takes whatever the slot holds, and a
# drawn portrait with no sheet throws. So every speaker dialog starts with (1, 0) with the right
# speaker talking (slot 3 is loaded there and the empty left is not drawn), then (0, 1) (slot 4 is
# loaded): after the first such dialog both stay loaded (the ending draws them too).
# Dialog ids (block ids; the map and the cinematics refer to them):
#   1  chapter-0 talk zone: the follower joins (at its end DialogScript clears Unit.followerUnit's flag
#      4096, so the follower follows the player from then on; id 1 is fixed in the code); it ends
#      with a yes/no: no chains into the zone's params[10], 11
#   10 talk zone (unit 106, params[7]) in chapters 1-6; 12 its params[9] (after a reset);
#   11 its params[10] (chained on a "no"): one line, then the saving step
# Box steps are mode 101, not 100: DialogScript keeps its cursor sprite across area loads and only
# the 101 and speaker steps hand it the reloaded sheet 0 before drawing it.
#   20 exit zone (unit 105): box text, then yes/no; yes triggers params[8] (cinematic 50 or a 104),
#      no params[18] (the first puzzle marker, which then pans the camera to itself)
#   21 opened by cinematic 60 (op 101); 22 opened by cinematic 50 before its chapter switch
#   23 puzzle zone (unit 105): box text, then yes/no; yes opens the puzzle (102 unit, params[8])
#   24 after a solve of a chapter's first puzzle: the success unit (105, the trigger's params[8])
#   30 saving: one line, then the saving step (writes the save, ends the dialog); not placed
#   34 the code-fixed dialog a type-91 unit starts when it reaches the player (Unit); not placed
#   40 hidden coin found (params[16] of the coin)
D = 2051  # first dialog text id (slot 1)
DIALOG_TEXTS = [
    "Dialog 1, line 1.",                             # D+0  block 1
    "Dialog 1: the follower comes along.",           # D+1
    "Dialog 10, line 1.",                            # D+2  block 10
    "Dialog 10, line 2.",                            # D+3
    "Dialog 11: after no.",                          # D+4  block 11
    "Dialog 12: talked before.",                     # D+5  block 12
    "Dialog 20: the way on is here.",                # D+6  block 20
    "Dialog 20: go on to the next chapter?",         # D+7  yes/no
    "Dialog 21: look over there.",                   # D+8  block 21
    "Dialog 21, line 2.",                            # D+9
    "Dialog 22: on to the next chapter.",            # D+10 block 22
    "Dialog 23: a puzzle is here.",                  # D+11 block 23
    "Dialog 23: try the puzzle?",                    # D+12 yes/no
    "Dialog 30: time to save.",                      # D+13 block 30
    "Saving",                                        # D+14 saving step
    "Dialog 34: caught up.",                         # D+15 block 34
    "Dialog 40: a hint coin.",                       # D+16 block 40
    "Dialog 1: go on at once? (no: rest and save)",  # D+17 block 1, yes/no
    "Dialog 24: the puzzle is solved.",              # D+18 block 24
]
BLOCKS = [
    (1, [step(1, 0, D + 0), step(0, 1, D + 1, 1), step(108, -1, D + 17)]),
    (10, [step(1, 0, D + 2), step(0, 1, D + 3, 1)]),
    (11, [step(1, 0, D + 4), step(112, -1, D + 14)]),
    (12, [step(1, 0, D + 5)]),
    (20, [step(101, -1, D + 6), step(108, -1, D + 7)]),
    (21, [step(1, 0, D + 8), step(0, 1, D + 9, 1)]),
    (22, [step(1, 0, D + 10)]),
    (23, [step(101, -1, D + 11), step(108, -1, D + 12)]),
    (30, [step(1, 0, D + 13), step(112, -1, D + 14)]),
    (34, [step(1, 0, D + 15)]),
    (40, [step(101, -1, D + 16)]),
    (24, [step(101, -1, D + 18)]),
]


# ---- Texts (ids as the code reads them; see the report of issue 6 for the inventory) ----
def texts():
    t = {
        # menus (items are text ids) and their screens
        64: "New game", 95: "Continue", 70: "Statistics", 122: "Puzzle", 97: "Area select",
        72: "Extras", 73: "Extras 2", 74: "Extras 3", 75: "Extras (resume)", 78: "Options",
        83: "Exit", 29: "Sound", 34: "on", 35: "off", 79: "Help", 81: "About",
        86: "Delete progress", 96: "Resume", 61: "Main menu", 94: "Paused", 46: "Area ",
        123: "No.", 66: "Chapter", 68: "Puzzles", 90: "Progress deleted", 92: "Cheat on",
        # yes/no prompts (showPrompt) and the soft-key label beside yes/no choices
        28: "Play with sound?", 39: "Exit the game?", 89: "Delete all progress?",
        98: "Quit to the main menu?", 424: "Start a new game? Saved progress is lost.", 0: "OK",
        # MIME type of the sound clips (GameCanvas.MIME_TYPE = 1, read by MusicPlayer.loadSound)
        1: "audio/x-wav",
        # prompts and screens
        36: "Loading", 38: "Press 5", 40: "Press 5 to go on",
        # about/credits: 17 lines, more than the 13 the screen shows, so it scrolls
        104: "About this game\nVersion %s0\n\nA game of small areas,\ndialogs and puzzles.\n\n"
             "Design\nProgramming\nGraphics\nMusic and sounds\nTexts\nTesting\n\n"
             "Made for phones with\na 176 x 208 screen.\n\nThank you for playing!",
        105: "Chapter 1 intro text", 451: "How to play", 453: "The end", 449: "Ending caption",
        454: "Ending text", 450: "Thank you for playing", 148: "Help page 13",
        149: "Help page 14 %s0", 456: "(inserted help text)",
        # in-game status overlay, save point, puzzle bonus ($$ = coins)
        100: "Found", 102: "Solved", 103: "Score", 351: "Objective", 3118: "Game saved",
        2050: "Bonus: $$ hint coins", 206: "Puzzle solved!",
        # puzzle scene
        51: "Hints", 99: "Try again?", 131: "Hint 1", 132: "Hint 2", 133: "Hint 3", 140: "Moves",
        141: "Quit this puzzle?", 142: "Points this try / maximum", 143: "Total",
        144: "Buy a hint?", 145: "It costs one coin.", 146: "No coins left.",
        147: "Press 5 to start", 201: "Lost! Try again.", 202: "Limit reached", 204: "Score",
        205: "Total", 457: "Footer hint 1", 458: "Footer hint 2", 459: "Footer hint 3",
        460: "Footer hint 4", 461: "Footer hint 5", 463: "Footer hint (text page)",
        # tutorials: title, then the instruction lines
        150: "How to play", 155: "Jugs", 153: "Jugs tutorial line 1", 154: "Jugs tutorial line 2",
        159: "Puzzle type 2", 157: "Type 2 tutorial line 1", 158: "Type 2 tutorial line 2",
        162: "Sliding tiles", 160: "Tiles tutorial line 1", 161: "Tiles tutorial line 2",
        180: "River crossing", 178: "River tutorial line 1", 179: "River tutorial line 2",
    }
    for d in range(7):  # chapters 0-6 (GameCanvas.currentChapter)
        t[106 + 2 * d] = "Chapter %d" % (d + 1)
        t[107 + 2 * d] = "Chapter %d title" % (d + 1)
        if d:
            t[406 + d] = "Chapter %d intro text" % (d + 1)
    for op in range(40):
        t[207 + op] = "Speaker %d" % op
    for n in range(39):  # 248 + params[12] of a map unit: place label shown at the top left
        t[248 + n] = "Place %d" % n
    for level in range(64):  # 287 + level; 287 + 64 is text 351
        t[287 + level] = "Puzzle %d name" % (level + 1)
    for n in range(54):  # 352 + Unit.currentObjective: current objective
        t[352 + n] = "Objective %d" % n
    for page in range(12):  # help pages 1-12; 9 and 12 (and 14) get text 456 inserted
        t[437 + page] = "Help page %d" % (page + 1) + (" %s0" if page in (8, 11) else "")
    for i in range(4732, 4756):  # answer labels of pick-one puzzles (Scene: firstLabel + index)
        t[i] = "Choice %d" % (i - 4731)
    for level, row in enumerate(state_table(TABLES)):
        if row[0] == -1:
            continue  # no puzzle in this row
        b, n = 4096 + 12 * level, level + 1
        # +0 number, +1 max score, +2 penalty per failure (decimals), +3 intro, +4 task line,
        # +5..+7 hints, +8/+9 solved title/text, +10/+11 not solved title/text
        # the intro runs over several 4-line pages, so the text state scrolls
        intro = "Puzzle %d intro text." % n + "".join(" Line %d of the intro." % i for i in range(2, 9))
        block = [str(n), "30", "5", intro, "Puzzle %d task" % n]
        block += ["Puzzle %d hint %d" % (n, h) for h in (1, 2, 3)]
        block += ["Solved", "Puzzle %d solved." % n, "Not solved", "Puzzle %d not solved." % n]
        for k, s in enumerate(block):
            t.setdefault(b + k, s)
    for i, s in enumerate(DIALOG_TEXTS):
        t[D + i] = s
    return t


def state_table(path):
    # GameTables.levelTable: one row per puzzle level; column 0 is the puzzle type, -1 for none
    src = open(path).read()
    start = src.index("levelTable = ") + len("levelTable = ")
    body = src[start:src.index(";", start)]
    return json.loads(body.replace("{", "[").replace("}", "]"))



# ---- Sounds "/1": entry i = MusicPlayer clip i (0-16), played as "audio/x-wav" (text id 1) ----
# Clip 0 is the title music, 2-6 the area music (playClip(.., true) loops them), the rest short
# effects (9, 11-15). Each is a tiny PCM tone: 8 kHz, 8-bit unsigned, mono.
def wav(freq, ms=60, rate=8000):
    n = rate * ms // 1000
    pcm = bytes(128 + (40 if (i * freq * 2 // rate) % 2 else -40) for i in range(n))
    fmt = struct.pack("<IHHIIHH", 16, 1, 1, rate, rate, 1, 8)
    head = b"RIFF" + struct.pack("<I", 36 + n) + b"WAVEfmt " + fmt
    return head + b"data" + struct.pack("<I", n) + pcm


def sounds():
    return [wav(330 + 40 * i) for i in range(17)]


# ---- Sprite sheets and fonts (Sprite2.load, big-endian) ----
# Sheet: u8 0, u16 frameCount, per frame s16 x, s16 y (top left relative to the draw point, used by
# anchor 0), u16 width, u16 height; u16 animCount, per animation u16 steps, per step u16 frame,
# u16 ms (0 holds). Font: u8 1, u16 glyphCount, per glyph u16 character; u16 0 animations.
def sheet(frames, anims=()):
    out = struct.pack(">BH", 0, len(frames))
    for x, y, w, h in frames:
        out += struct.pack(">hhHH", x, y, w, h)
    out += struct.pack(">H", len(anims))
    for steps in anims:
        out += struct.pack(">H", len(steps))
        for f, ms in steps:
            out += struct.pack(">HH", f, ms)
    return out


def box(w, h, place="c"):
    # a frame of w x h: "c" centred on the draw point, "tl" hanging from it, "b" standing on it
    # (centred across), "l" left-aligned and centred down
    x = {"c": -(w // 2), "tl": 0, "b": -(w // 2), "l": 0}[place]
    y = {"c": -(h // 2), "tl": 0, "b": -h, "l": -(h // 2)}[place]
    return (x, y, w, h)


def frames(count, default, special=None):
    special = special or {}
    return [special.get(i, default) for i in range(count)]


def one_step(count, frame_of=lambda a: a, ms=100):
    # animation a shows frame frame_of(a) for ms; enough for every animation a caller starts
    return [[(frame_of(a), ms)] for a in range(count)]


# Glyph table of both fonts: Scene draws digits as glyph frames 2 + d and the caret as frame 45;
# text strings are drawn with the device font, so only these frames are read.
GLYPHS = " -0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ.,:!?/%_"


def font():
    return struct.pack(">BH", 1, len(GLYPHS)) + b"".join(struct.pack(">H", ord(c)) for c in GLYPHS) \
        + struct.pack(">H", 0)


# Palette /2 entry 2 (setPalette(short[])), ARGB 4444: the text colours setPalette(0..7) pick.
PALETTE = [c - 0x10000 for c in (0xFFFF, 0xFFF4, 0xF4FF, 0xFFAF, 0xF8F8, 0xFFA4, 0xFAAF, 0xFCCC)]

SCREEN = box(176, 208)          # splash, title, menu background, drawn at 88, 102
ACTOR = box(16, 24, "b")         # actors stand on their point (Unit draws them at view y + 16)
LEVEL_ART = box(48, 48)          # puzzle pictures in Scene's 128 x 160 layout


def actor_sheet(walks):
    # walks: the 8 idle/walk animations setMovement uses (0-3 idle up/left/down/right, 4-7 walk);
    # otherwise one frame and animation 0, for sheets no placed unit uses
    if not walks:
        return sheet([ACTOR], [[(0, 0)]])
    anims = [[(a, 0)] for a in range(4)] + [[(a, 150), (a - 4, 150)] for a in range(4, 8)]
    return sheet(frames(8, ACTOR), anims)


def level_art(count, anims=0):
    return sheet(frames(count, LEVEL_ART), [[(0, 200)]] * anims)


def sheets7():
    """Entry = sprite slot. Frame counts are the highest frame index its callers draw + 1, and
    animation counts the highest animation id they start + 1 (GameCanvas, Unit, DialogScript,
    Scene; level pictures from Scene.paint per level)."""
    s = {}
    # 0: HUD and dialog parts. Frames up to 197; animations 1, 2 (effects of coins and zones),
    # 16, 17, 33-38 (edge arrows of puzzle markers), 32 (dialog cursor), 42 (soft-key press).
    big = {16: box(24, 16, "b"), 17: box(24, 16, "b"), 31: (-24, -16, 24, 16),
           32: box(24, 16, "b"), 67: box(160, 150), 93: box(176, 16, "b"), 99: (-88, 0, 176, 14),
           107: (0, 0, 128, 40), 108: (0, 0, 40, 16), 125: (-86, -60, 172, 60),
           126: box(160, 48), 129: box(160, 40), 132: (-80, 0, 160, 70), 141: box(32, 32),
           142: box(150, 60), 143: box(176, 204), 150: (0, -8, 34, 16), 151: (0, -8, 34, 16),
           152: (0, -8, 34, 16), 153: (0, -8, 34, 16), 162: box(8, 8), 171: box(8, 8),
           178: box(150, 80), 194: box(120, 60), 195: box(120, 30), 196: box(176, 16, "b"),
           197: box(176, 16, "b")}
    cursor = {32: 162, 42: 17}
    s[0] = sheet(frames(198, box(12, 12), big), one_step(43, lambda a: cursor.get(a, a)))
    # 1: chapter card (0, 1 backgrounds, 2-8 chapter emblems) and loading bar 6 + 0..13 (16 full)
    bar = dict((f, (0, -4, min(136, 10 * (f - 5)), 8)) for f in range(9, 20))
    bar.update({0: box(176, 204), 1: box(176, 204)})
    s[1] = sheet(frames(20, box(48, 48), bar))
    # 2: loading-screen picture (0) and the speech bubble of the non-portrait layout (129)
    s[2] = sheet(frames(130, box(12, 12), {0: box(64, 40), 129: (-104, -4, 120, 40)}), [[(0, 100)]])
    # 3-29: portraits (DialogScript.sprIds): animation 0, also drawn by the ending
    for slot in range(3, 30):
        s[slot] = sheet([box(40, 48, "b")], [[(0, 0)]])
    # 30-67: actor sheets (Unit.configure: types 52-54 -> 30-32, 91-98 -> 33-40, 55-81 -> 41-67)
    for slot in range(30, 68):
        s[slot] = actor_sheet(slot in (41, 42))   # 41 player (55), 42 follower (56)
    # 31: items (53) and save points (110): frames to 24 (Scene 23/24, DialogScript hint 1),
    # animations to 38 (8, 9, 11, 31, 32, 34, 36 items, 37/38 save point, 2 zone effect)
    item = dict((a, [(a % 25, 120)]) for a in range(39))
    item[36] = [(1, 150), (2, 150)]
    item[37] = [(5, 0)]
    item[38] = [(6, 150), (7, 150)]
    s[31] = sheet(frames(25, box(16, 16, "b")), [item[a] for a in range(39)])
    # 50 and 67 double as puzzle pictures (levels 9 and 50: frames 0 and 2)
    s[50] = level_art(1, 1)
    s[67] = level_art(3, 1)
    # 69: the shadow drawn under every actor
    s[69] = sheet([box(12, 4)])
    # 71: result background (0) and the solved / not solved banners (animations 0, 1)
    s[71] = sheet([(0, 0, 128, 160), box(100, 20), box(100, 20)], [[(1, 100)], [(2, 100)]])
    # 72: puzzle background (0); the intro Scene plays once before its first overlay (animation 0)
    s[72] = sheet([box(128, 160), (0, 0, 128, 160)], [[(1, 100)]])
    # 73: score digits 12-31, '/' 32, loading bar 37 + 0..10
    digits = dict((f, (0, -6, 8, 12)) for f in range(12, 33))
    digits.update(dict((f, (0, 0, min(100, 10 * (f - 36)), 6)) for f in range(37, 48)))
    s[73] = sheet(frames(48, box(8, 8), digits))
    # 74: puzzle HUD: frames to 111, animations to 17 (2 slot pieces, 4 header, 7 hint, 17 coin)
    hud = {0: box(40, 30), 8: box(176, 160), 13: box(16, 8), 15: box(16, 8), 17: (0, 0, 16, 8),
           24: (0, 0, 16, 16), 26: (0, 0, 16, 16), 27: (0, 0, 16, 16), 28: (0, 0, 16, 16),
           29: (0, 0, 16, 16), 69: (0, 0, 2, 8), 70: (0, 0, 2, 8), 81: box(16, 8),
           95: (0, 0, 128, 14), 111: box(16, 8)}
    hud.update(dict((f, (0, 0, 128, 16)) for f in range(72, 77)))
    s[74] = sheet(frames(112, box(16, 16), hud), one_step(18))
    # 75: hint pages (20) and their open / close animations 0, 1
    s[75] = sheet(frames(21, (0, 36, 128, 100)), [[(0, 80), (1, 80)], [(1, 80), (0, 80)]])
    # 76: keypad (2), its keys 3-13, key cursor 18/19, help pictures 20, 21
    s[76] = sheet(frames(22, box(18, 16), {0: box(20, 12), 1: box(20, 12), 2: (0, 0, 100, 50),
                                           20: box(40, 30), 21: box(40, 30)}))
    # 80: jugs: bodies 0-9 (drawFilled, capacity - 1), picture 38, base 136; pour animations 10-19
    jugs = dict((f, (-10, -(8 + 4 * f), 20, 8 + 4 * f)) for f in range(10))
    jugs.update({38: LEVEL_ART, 136: box(40, 4)})
    s[80] = sheet(frames(137, box(16, 16), jugs), one_step(20, lambda a: a % 10))
    # 84: sliding tiles: pieces, targets 29/30, pictures 31/32; animations 0-3 moves, 4 marker
    s[84] = sheet(frames(33, box(16, 16), {31: box(40, 30), 32: LEVEL_ART}), one_step(5))
    # 88: river / raft puzzles (and level pictures 15-26): people, boat 3, raft 13, river 14,
    # picture 27 (instructions); animations 0-4
    river = {3: box(24, 10), 13: box(24, 8), 14: (0, 0, 100, 30), 27: box(40, 30)}
    river.update(dict((f, LEVEL_ART) for f in range(15, 27)))
    s[88] = sheet(frames(28, box(12, 16), river), one_step(5))
    # puzzle pictures, GameTables.levelTable column 1 (sprites[111]; type 3 levels also as 81)
    s[77] = level_art(3)           # level 0: picture 0, result 1, 2
    s[82] = level_art(14)          # level 48: picture 5, result 13
    for slot in (83, 89, 91, 93):  # levels 16, 18, 14, 8: picture 0
        s[slot] = level_art(1)
    s[94] = level_art(1, 1)        # levels 23, 34: animation 0 (entrySprite)
    for slot in (90, 100, 102):    # type 3 (as 81): frames 0, 1, 2 + piece (0-3)
        s[slot] = level_art(6)
    s[98] = level_art(10)          # level 46: picture 9
    # 119: the area's tile sheet (layer 0 code 1: wall; the floor is left empty)
    s[119] = sheet([(0, 0, 16, 16), (0, 0, 16, 16)])
    return [s.get(slot, b"") for slot in range(120)]


def sheets4():
    # /4: 0 splash (112), 1 title (113), 2 menu background (115), 3 UI frame and arrows (114):
    # frames to 20, animations 0, 1 (scroll arrows, looping), 3, 6, 7, 8 (press animations)
    ui = {0: box(150, 20), 1: box(150, 20), 3: box(150, 20), 5: box(150, 14), 14: box(146, 8),
          15: box(146, 8)}
    arrows = {0: 2, 1: 4}
    return [sheet([SCREEN]), sheet([SCREEN]), sheet([SCREEN]),
            sheet(frames(21, box(8, 8), ui), one_step(9, lambda a: arrows.get(a, a), 250))]


# ---- Area data "/3" (GameCanvas.runPlanRow rows -4 and -5) ----
# Entry 0: the square-root table squareRoot reads: sqrtTable[i] = 16 * sqrt(i), i < 256.
def sqrt_table():
    return obj_ints16([int((256 * i) ** 0.5 + 1e-9) for i in range(256)])


# Tile layers (Sprite.loadLayers, big-endian): u8 layerCount, per layer u8 layer, u8 sheet slot
# (255 none), u16 width, u16 height, then width x height s16 codes row by row. Layer 0 is drawn with
# sheet 119 (-1 floor: left black, so the boxes of the units stand out; 1 wall) and gives the camera
# bounds; layer 3 holds the walk codes (0 free,
# 2 wall; units mark their tile 100). The area: 20 x 13 tiles of 16 px (camera x 0-144, y 0-4),
# walls round the edge and along the top row 1.
W, H = 20, 13


def is_wall(col, row):
    return col in (0, W - 1) or row in (0, 1, H - 1)


def layers():
    out = struct.pack(">B", 2)
    for layer, slot, wall, floor in ((0, 119, 1, -1), (3, 255, 2, 0)):
        out += struct.pack(">BBHH", layer, slot, W, H)
        out += b"".join(struct.pack(">h", wall if is_wall(c, r) else floor)
                        for r in range(H) for c in range(W))
    return out


# Map actors (GameCanvas.loadActors, little-endian): per unit s8 length, then length x i16:
# [0] type, [1] group (1, 2, 3... in order: findActor needs them contiguous), [2] x, [3] y (world
# pixels), [4] flags, [5] animation or zone width, [6..18] per type (Unit.configure and Unit's
# per-type update), -1 where unused.
def unit(kind, group, x, y, p5, rest=None, flags=0):
    values = [kind, group, x, y, flags, p5] + [-1] * 13
    for i, v in (rest or {}).items():
        values[i] = v
    return struct.pack("<b19h", 19, *values)


def tile(col, row):
    # centre of a tile, where walking units stand
    return col * 16 + 8, row * 16 + 8


LOGIC_TYPES = (1, 3, 4, 9, 17, 18)   # puzzle types with input logic in Scene
LOOK, LEAVE = 60, 50                  # cinematic ids (above every group number)


def chapter_levels(k):
    # the first level of each puzzle type with input logic in chapter k (levelTable column 7)
    seen, levels = set(), []
    for level, row in enumerate(state_table(TABLES)):
        if row[0] in LOGIC_TYPES and row[7] == k and row[0] not in seen:
            seen.add(row[0])
            levels.append(level)
    return levels


def area(k):
    """The same area in every chapter: returns (actors, cinematics, layers) bytes and a list of
    (group, description) for the report."""
    units, notes = [], []

    def add(kind, x, y, p5, rest=None, note="", flags=0):
        group = len(units) + 1
        units.append(unit(kind, group, x, y, p5, rest, flags))
        notes.append((group, kind, x, y, note))
        return group

    add(55, *tile(2, 7), 3, note="player, idle right")
    add(56, *tile(2, 9), 3, note="follower (followerUnit; waits until dialog 1 in chapter 0)")
    add(57, *tile(6, 3), 0, note="a person to talk to (marks its tile taken)")
    # talk zone round the person: params 5/6 size, 7 dialog, 8 other dialog, 9 after a reset,
    # 10 chained on "no", 11 repeatable, 15 side 1 (player below, faces up), 17 objective
    add(106, 96, 48, 16, {6: 24, 7: 1 if k == 0 else 10, 8: 10, 9: 12, 10: 11, 11: 1, 15: 1,
                          17: 2 * k}, note="talk zone: key 5 below the person, dialog %d" % (1 if k == 0 else 10))
    # hidden coin: animation 36 blinks; 6-9 pick-up area round it, 16 dialog, 17 ticks before it
    # first shows, 18 ticks hidden between blinks
    add(53, *tile(14, 5), 36, {6: -8, 7: -8, 8: 16, 9: 16, 16: 40, 17: 10, 18: 30},
        note="hidden coin (key 5 near it, +1 coin, dialog 40)")
    add(110, *tile(4, 11), 37, {6: -8, 7: -8, 8: 16, 9: 16}, note="save point (walk onto it)")
    # condition, mode 3: the player in the 16 x 144 strip at x 160 (rows 2-10, not the puzzle
    # alcoves of row 11) triggers cinematic LOOK once
    add(103, 160, 32, 3, {9: LOOK, 12: 0, 13: 16, 14: 144},
        note="condition: crossing column 10 starts cinematic %d" % LOOK)
    exit_group = len(units) + 1
    leave = LEAVE if k % 2 == 0 else exit_group + 1   # cinematic, or the 104 unit after the zone
    # exit zone: walking in (12 = 0) opens dialog 20; yes triggers params[8], no params[18]: the
    # first puzzle marker (two groups after the first puzzle zone, which follows this zone)
    first_marker = exit_group + 1 + k % 2 + 2
    add(105, 288, 112, 16, {6: 16, 7: 20, 8: leave, 11: 1, 12: 0, 13: 0, 18: first_marker},
        note="exit zone: dialog 20, yes -> " + ("cinematic %d" % LEAVE if k % 2 == 0 else "unit 104"))
    if k % 2:
        add(104, 296, 8, 0, {7: k + 1}, note="chapter switch to %d (dialog follow-up)" % (k + 1))
    for p, level in enumerate(chapter_levels(k)):
        col = 6 + 2 * p
        zone = len(units) + 1
        marker = zone + 2 if p == 0 else -1
        # puzzle zone in an alcove of row 11: walking in opens dialog 23, yes opens the puzzle
        add(105, col * 16, 176, 16, {6: 16, 7: 23, 8: zone + 1, 11: 1, 12: 0, 13: 0, 16: marker},
            note="puzzle zone: dialog 23, yes -> level %d (type %d)" % (level, state_table(TABLES)[level][0]))
        # the puzzle trigger itself: a 0 x 0 rectangle in the wall below, so only the zone opens it;
        # 8 the success unit (Scene starts its dialog after a solve; none: back to exploration)
        add(102, col * 16, 200, 0, {6: 0, 7: level, 8: zone + 3 if p == 0 else -1},
            note="puzzle trigger, level %d" % level)
        if p == 0:
            # puzzle marker: 6-9 the place-label area, 11 its trigger (animation 8 once solved), 12
            # place label (text 248 + k), 13-16 approach area (none). It starts inactive (flag 2)
            # in animation 34; the exit's "no" activates it: off screen it pans the camera to
            # itself, plays 11, then shows as animation 9 with its edge arrow when off screen.
            add(53, *tile(col, 10), 34, {6: -24, 7: -24, 8: 48, 9: 48, 11: zone + 1, 12: k,
                                         13: 0, 14: 0, 15: -1, 16: -1},
                note="puzzle marker (shown by the exit's no)", flags=2)
            # success unit: a 0 x 0 zone in the wall (never entered); its dialog 24 ends with the
            # marker (16) showing animation 8, solved
            add(105, col * 16, 200, 0, {6: 0, 7: 24, 16: marker}, note="after a solve: dialog 24")
    return b"".join(units), cinematics(k), layers(), notes


# Cinematics (GameCanvas.loadCinematics / startCinematic / tickCinematics, little-endian):
# s8 count; per cinematic i16 id, s8 trackCount, 2 bytes; per track u8 kind (1 camera, 2 unit),
# 1 byte, [kind 2: i16 group], i16 keyCount; key i16 time (ticks), s8 opCount, ops: u8 op +
# payload. Ops used: 11 move (i16 x, i16 y: camera position or unit world pixel), 22 animation
# (u8, unit tracks only), 101 dialog (i16 dialog, i16 script), 102 chapter (u8 chapter, u8 0),
# 103 sound (u8 clip), 104 objective (u8 text 352 + n).
def op_move(x, y):
    return struct.pack("<Bhh", 11, x, y)


def op_anim(a):
    return struct.pack("<BB", 22, a)


def op_dialog(d):
    return struct.pack("<Bhh", 101, d, -1)


def op_chapter(c):
    return struct.pack("<BBB", 102, c, 0)


def op_sound(c):
    return struct.pack("<BB", 103, c)


def op_objective(n):
    return struct.pack("<BB", 104, n)


def track(kind, keys, group=None):
    out = struct.pack("<BB", kind, 0)
    if kind == 2:
        out += struct.pack("<h", group)
    out += struct.pack("<h", len(keys))
    for time, ops in keys:
        out += struct.pack("<hb", time, len(ops)) + b"".join(ops)
    return out


def cinematic(cid, tracks):
    return struct.pack("<hbBB", cid, len(tracks), 0, 0) + b"".join(tracks)


def cinematics(k):
    # LOOK: the camera pans to the east end and holds (sound 7 there), the follower (group 2)
    # walks to the strip, dialog 21 opens, the objective becomes 2k + 1, and the camera comes back.
    look = cinematic(LOOK, [
        track(1, [(15, [op_move(144, 0), op_sound(7)]), (30, [op_move(144, 0)]),
                  (31, [op_dialog(21), op_objective(2 * k + 1)]), (40, [op_move(80, 0)])]),
        track(2, [(0, [op_anim(7)]), (20, [op_move(*tile(9, 7))]), (21, [op_anim(3)])], group=2),
    ])
    out = [look]
    if k % 2 == 0:
        # LEAVE (after the exit zone's yes): the follower walks up to the player, the camera
        # holds at the east end, dialog 22 opens, then the chapter becomes k + 1 (7 ends the game).
        out.append(cinematic(LEAVE, [
            track(1, [(10, [op_move(144, 0)]), (11, [op_dialog(22)]), (12, [op_chapter(k + 1)])]),
            track(2, [(0, [op_anim(7)]), (10, [op_move(*tile(17, 7))]), (11, [op_anim(3)])],
                  group=2),
        ]))
    return struct.pack("<b", len(out)) + b"".join(out)


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def describe():
    # python3 generate.py --describe: the units of each chapter's area
    for k in range(7):
        print("chapter %d: puzzles %s" % (k, chapter_levels(k)))
        for group, kind, x, y, note in area(k)[3]:
            print("  group %2d  type %3d  at %3d,%3d  %s" % (group, kind, x, y, note))


def main():
    if "--describe" in sys.argv:
        describe()
        return
    os.makedirs(OUT, exist_ok=True)
    t = texts()
    write("EN", archive([string_table(slot, t) for slot in range(3)]))
    write("DIALOG", archive([script(BLOCKS)]))
    write("1", archive(sounds()))
    write("2", archive([font(), font(), obj_shorts(PALETTE)]))
    entries = [sqrt_table()]
    for k in range(7):
        actors, cines, tiles, _ = area(k)
        entries += [actors, cines, tiles]
    write("3", archive(entries))
    write("4", archive(sheets4()))
    write("7", archive(sheets7()))


if __name__ == "__main__":
    main()
