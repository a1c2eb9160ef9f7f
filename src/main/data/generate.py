#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources/, in the plainest form the readers take.

Made now: /EN (the text pack: string slots 0, 1 and 2) and /DIALOG (the dialog script).
wav() makes the sound clips; which file holds them is not settled yet, so none is written.
Every text is a plain label of the role the code gives it; none comes from any product.
Rerun from the project root after any change here:  python3 src/main/data/generate.py
Standard library only. The byte layouts follow the Java readers named at each writer.
"""
import json
import os
import struct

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
# none, or in the left field a mode: 100 box, 101 box with icon, 102 full-screen text, 103 helper,
# 106 box titled by text <right>, 107 silent step, 108 yes/no (left = choice 1, right = choice 2;
# the dialog ends on the answer), 112 saving (text + dots, saves the game, ends the dialog).
def step(left, right, text, left_talks=0):
    return struct.pack(">hhhBBbBBBh", left, right, text, left_talks, 0, 0, 0, 0, 0, 0)


def script(blocks):
    offset = 2 + 2 * len(blocks)
    table, body = struct.pack(">h", len(blocks)), b""
    for bid, steps in blocks:
        table += struct.pack(">H", offset + len(body))
        body += struct.pack(">hhhh", bid, -1, 0, len(steps)) + b"".join(steps)
    return table + body


# Dialog ids (block ids; the map and cinematics refer to them). Speakers 0 and 1 only: their
# portraits are sprites 3 and 4, the only speakers DialogScript draws a portrait for are 0-2.
#   1  follower line; at its end DialogScript clears Unit.leader's flag 4096 (id 1 is fixed in code)
#   10 talk zone (unit 106) first talk, params[7]: two lines, then yes/no; "no" (choice 2) resets
#      the zone and chains to params[10] = 11 (choice 1 on a unit-106 dialog chains nowhere)
#   11 talk zone follow-up after "no" (chained, ends normally)
#   12 talk zone repeat talk, params[9] (used once the zone is reset)
#   20 interaction zone (unit 105, params[7]): box text, then yes/no; yes triggers script
#      params[8], no triggers params[18]
#   30 saving: one line, then the saving step (writes the save, ends the dialog)
#   34 the code-fixed dialog a type-91 unit starts when it reaches the player (Unit)
D = 2051  # first dialog text id (slot 1)
DIALOG_TEXTS = [
    "Dialog 1: the follower comes back.",            # D+0  block 1
    "Dialog 10, line 1.",                            # D+1  block 10
    "Dialog 10, line 2.",                            # D+2
    "Dialog 10: talk more?",                         # D+3  yes/no
    "Dialog 11: after no.",                          # D+4  block 11
    "Dialog 12: talked before.",                     # D+5  block 12
    "Dialog 20: something is here.",                 # D+6  block 20
    "Dialog 20: use it?",                            # D+7  yes/no
    "Dialog 30: time to save.",                      # D+8  block 30
    "Saving",                                        # D+9  saving step
    "Dialog 34: caught up.",                         # D+10 block 34
]
BLOCKS = [
    (1, [step(0, 1, D + 0)]),
    (10, [step(0, 1, D + 1, 1), step(0, 1, D + 2), step(108, -1, D + 3)]),
    (11, [step(0, 1, D + 4, 1)]),
    (12, [step(0, 1, D + 5, 1)]),
    (20, [step(100, -1, D + 6), step(108, -1, D + 7)]),
    (30, [step(0, 1, D + 8, 1), step(112, -1, D + 9)]),
    (34, [step(0, 1, D + 10)]),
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
        # yes/no prompts (setTitleFromCode) and the soft-key label beside yes/no choices
        28: "Play with sound?", 39: "Exit the game?", 89: "Delete all progress?",
        98: "Quit to the main menu?", 424: "Start a new game? Saved progress is lost.", 0: "OK",
        # prompts and screens
        36: "Loading", 38: "Press 5", 40: "Press 5 to go on", 104: "About this game. Version %s0",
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
    for d in range(7):  # chapters 0-6 (difficulty)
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
    for n in range(54):  # 352 + Unit.tickCounter: current objective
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
        block = [str(n), "30", "5", "Puzzle %d intro text" % n, "Puzzle %d task" % n]
        block += ["Puzzle %d hint %d" % (n, h) for h in (1, 2, 3)]
        block += ["Solved", "Puzzle %d solved." % n, "Not solved", "Puzzle %d not solved." % n]
        for k, s in enumerate(block):
            t.setdefault(b + k, s)
    for i, s in enumerate(DIALOG_TEXTS):
        t[D + i] = s
    return t


def state_table(path):
    # GameTables.stateTable: one row per puzzle level; column 0 is the puzzle type, -1 for none
    src = open(path).read()
    start = src.index("stateTable = ") + len("stateTable = ")
    body = src[start:src.index(";", start)]
    return json.loads(body.replace("{", "[").replace("}", "]"))


# ---- Sounds (MusicPlayer: 17 slots of bytes + MIME type, played by MMAPI) ----
# A tiny PCM WAV tone ("audio/x-wav"): 8 kHz, 8-bit unsigned, mono. Not placed in a file yet.
def wav(freq, ms=120, rate=8000):
    n = rate * ms // 1000
    pcm = bytes(128 + (40 if (i * freq * 2 // rate) % 2 else -40) for i in range(n))
    fmt = struct.pack("<IHHIIHH", 16, 1, 1, rate, rate, 1, 8)
    head = b"RIFF" + struct.pack("<I", 36 + n) + b"WAVEfmt " + fmt
    return head + b"data" + struct.pack("<I", n) + pcm


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def main():
    os.makedirs(OUT, exist_ok=True)
    t = texts()
    write("EN", archive([string_table(slot, t) for slot in range(3)]))
    write("DIALOG", archive([script(BLOCKS)]))


if __name__ == "__main__":
    main()
