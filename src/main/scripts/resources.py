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

# Languages: bank 0 holds each one's name and code.
LANGUAGES = [('English', 'en'), ('Deutsch', 'de')]
# String banks: bank -> entry count (the entries the code names).
STRING_BANKS = {0: 4, 2: 1, 4: 18, 5: 3, 6: 14, 7: 1, 8: 16, 9: 6, 10: 67, 12: 2, 13: 3, 14: 1, 15: 1, 16: 5, 17: 2,
                18: 7, 19: 4, 20: 4, 21: 5, 22: 4, 23: 13, 24: 22, 26: 3, 27: 2, 30: 10, 31: 3, 32: 29, 33: 33, 34: 32,
                35: 30, 36: 21, 37: 9, 38: 9, 39: 4, 40: 6, 41: 5, 42: 5, 43: 7, 44: 7, 45: 7, 46: 17, 47: 1, 48: 7,
                49: 1, 50: 3, 51: 5, 52: 3, 53: 5, 54: 4, 55: 1, 56: 3, 57: 3, 58: 3, 59: 2, 60: 4, 61: 3, 62: 4,
                63: 3, 64: 3, 65: 3, 66: 3, 67: 29, 68: 30, 69: 15, 70: 20, 71: 1, 72: 2, 73: 6, 74: 1, 75: 3, 76: 2,
                77: 1, 78: 2, 79: 5, 80: 1, 81: 2, 82: 12, 83: 2, 84: 1, 85: 2, 86: 3, 87: 1, 88: 2, 89: 4, 90: 1,
                91: 3, 92: 3, 93: 1, 94: 3, 95: 2, 96: 1, 97: 3, 98: 3, 99: 3, 100: 3, 101: 9, 102: 18, 103: 19,
                104: 17, 105: 16, 106: 14, 107: 10, 108: 10, 109: 110}
# Sprites (Style's entry format): every state has 20 frames of 16x16, each one blank image.
SPRITES = [i for r in ([0x200004], range(0x200007, 0x200009), range(0x20000B, 0x20000D), [0x200012, 0x200014],
    range(0x200018, 0x20001A), [0x20001C], range(0x210005, 0x210021), range(0x220000, 0x220020), range(0x230000,
    0x23001E), range(0x240000, 0x240015), range(0x250000, 0x250009), range(0x260000, 0x260009), range(0x270000,
    0x270004), range(0x280000, 0x280002), range(0x290000, 0x290005), range(0x2A0000, 0x2A0003), range(0x2B0000,
    0x2B0007), range(0x2C0000, 0x2C0007), range(0x2D0000, 0x2D0007), range(0x2E0000, 0x2E0002), [0x2F0000,
    0x300000], range(0x320000, 0x320003), range(0x330000, 0x330005), range(0x340000, 0x340003), range(0x350000,
    0x350003), [0x350004, 0x370000], range(0x380000, 0x380003), range(0x390000, 0x390003), range(0x3A0000,
    0x3A0003), range(0x3B0000, 0x3B0002), [0x3C0000], range(0x3D0000, 0x3D0003), range(0x3E0000, 0x3E0004),
    range(0x3F0000, 0x3F0003), range(0x400000, 0x400002), range(0x410000, 0x410003), range(0x420000, 0x420003),
    [0x430000, 0x43000E, 0x430011, 0x430015, 0x430019, 0x43001C], range(0x440000, 0x440002), [0x440003, 0x440007,
    0x44000D], range(0x440011, 0x440013), [0x440016, 0x440018], range(0x44001B, 0x44001E), range(0x450000,
    0x450002), [0x450009, 0x45000C, 0x45000E], range(0x46000E, 0x460014), [0x490000], range(0x490002, 0x490006),
    range(0x520007, 0x520009), range(0x52000A, 0x52000C)) for i in r]
# Images: blank PNGs, id -> (width, height). 109 is the avatar room's bank; entry 89 is its 44-pixel tileset.
IMAGES = dict([(0x20000, (1, 1)), (0x160000, (1, 1)), (0x170000, (1, 1)), (0x170001, (1, 1)), (0x170003, (1, 1)),
               (0x170004, (1, 1)), (0x430002, (1, 1)), ((109 << 16) + 89, (44, 44))] +
              [((109 << 16) + i, (16, 16)) for i in list(range(89)) + [90, 91, 92]])
# Other binary entries: the avatar room's tile map (columns, rows, tiles), one hint page for each game (a page
# count, then a SaveEntry: type, text id, no piles) and the "more games" table: a row for each link that
# DCShuffle-links.jad gives, {description text, title text (bank 108), description image, title image}.
LINKS = 4
DATA = dict([(0xF0000, bytes([6, 8]) + bytes(48)), (0x170002, bytes([LINKS]) + b''.join(
    struct.pack('>4i', 0x6C0003 + 2 * r, 0x6C0002 + 2 * r, 0x170004, 0x170003) for r in range(LINKS)))] +
            [(h, struct.pack('>BBiB', 1, 0, h, 0)) for h in (0xA0000, 0xA0003, 0xC0001, 0xD0000, 0xD0001)])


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


def png(width, height):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    rows = (b'\0' + bytes(4 * width)) * height
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


def sprite():
    frame = struct.pack('>11h', 40, 16, 16, 0, 0, 1, 2, 0, 0, 0, 0)
    return struct.pack('>h', 20) + frame * 20


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


# Screen graphs, r1 entry n = graph n (0 the framework's, run by GameScreen; 1 the card game's, run
# by ShuffleScreen); layout in AppState's header comment. A screen: id: (group, default command,
# menu or None[, back]); with 'back' set in the graph, every menu gets that soft key on the right
# and a screen's back node is the second command of its list; a menu: (a, count, mode, type, title, items); an item: ('l', index, kind, text,
# action), ('c', index, text, [value texts], action), ('r', index, text, current, limit, action) or
# ('f', index, kind, text, value text, edit flags, action). A text of None takes the next entry of
# string bank 1. An action or default command that is a node ('s', id) or ('?', condition) is a
# command of its own (from 150) leading there. COMMANDS gives the other commands' nodes.
def S(i):
    return ('s', i)


def C(i):
    return ('?', i)


L = lambda i, a, k=0, t=None: ('l', i, k, t, a)
M = lambda t, items, typ=4, a=0, n=None, mode=0: (a, max([it[1] + 1 for it in items] or [0]) if n is None else n, mode, typ, t, items)
BACK = -3
GRAPHS = [
    {   # framework
        'start': C(114), 'back': 5,
        'conditions': {114: (S(6), S(5)), 143: (S(112), S(88)), 127: (S(40), S(9)), 131: (S(79), S(16)), 126: (S(63), S(106)),
                       144: (S(93), S(29)), 125: (S(27), S(26)), 147: (S(54), S(86)),
                       132: (S(74), S(79)), 148: (S(25), S(87))},
        'commands': {6: S(95), 7: S(65540), 8: S(65541), 12: S(107), 13: S(107), 14: S(107), 15: S(65538),
                     102: S(2), 104: C(143), 105: C(143), 106: S(5), 0: S(26), 18: S(30), 53: C(147), 54: S(100),
                     # online dialogs and what follows them, the match and the room
                     32: S(97), 34: S(79), 35: S(79), 36: S(98), 37: S(79), 38: S(16), 50: S(79), 51: S(79),
                     48: S(101), 49: S(101), 52: S(101), 55: S(79), 56: S(79), 42: S(104), 61: S(75), 62: S(75),
                     60: S(110), 43: S(23), 44: S(79), 63: S(51), 20: S(99), 46: C(132), 47: S(79), 31: S(79),
                     11: S(46), 82: S(47), 83: S(47), 45: S(99),
                     # the profile: a name of 3 to 12 letters asked first, name and status saved, the shop's refusals (no coins,
                     # level too low)
                     30: C(148), 59: S(10), 29: S(25), 2: S(58), 3: S(64)},
        'screens': {
            6: (2, S(5), M(None, [], n=0)),
            5: (2, 104, M(None, [L(0, 104), L(1, 105)])),
            112: (2, S(88), None),
            88: (7, S(89), None),
            89: (7, C(125), None),
            27: (9, S(26), M(None, [])),
            26: (9, -1, M(None, [L(0, -1, 1), L(1, C(127)), L(2, C(148)), L(4, S(2)), L(5, S(29)), L(6, S(1)),
                                 L(8, S(69)), L(9, C(131)), L(10, 5)], typ=10)),
            9: (9, -1, M(None, [L(i, a) for i, a in ((0, 6), (1, 7), (2, 8), (6, 12), (7, 13), (8, 14), (9, 15), (10, 16))]), S(26)),
            40: (9, -1, M(None, [L(i, a) for i, a in ((0, 6), (1, 7), (2, 8), (6, 12), (7, 13), (8, 14), (10, 16), (11, C(144)))]), S(26)),
            95: (0, S(26), None), 65540: (0, S(9), None), 65541: (0, S(9), None),
            30: (9, S(26), M(None, [L(0, -1, 1, 393228)]), S(26)),
            107: (9, S(9), None), 65538: (9, S(9), None), 93: (9, S(29), None),
            2: (9, -1, M(None, [('r', 1, None, 0, 5, 100), L(3, S(7)), L(4, S(80))]), S(26)),
            7: (9, S(2), M(None, [], n=0), S(2)),
            80: (9, -1, M(None, [L(0, 103), L(1, S(2))]), S(2)),
            29: (9, -1, M(None, [L(i, S(p)) for i, p in enumerate((28, 32, 33, 34, 35, 55))]), S(26)),
            28: (9, -1, M(None, []), S(29)), 32: (9, -1, M(None, []), S(29)), 33: (9, -1, M(None, []), S(29)),
            34: (9, -1, M(None, []), S(29)), 35: (9, -1, M(None, []), S(29)), 55: (9, -1, M(None, []), S(29)),
            1: (9, -1, M(None, [L(0, -1, 1)]), S(26)),
            69: (9, -1, M(None, []), S(26)),
            25: (4, -1, M(None, [L(0, S(10)), L(1, S(13)), L(2, S(22)), L(4, S(14)), L(5, S(24)), L(7, S(96)), L(8, 33)], typ=9), S(26)),
            96: (4, -1, M(None, [], n=0), S(25)),
            10: (10, -1, M(None, [('c', 0, None, [None, None], 27), ('c', 1, None, [None] * 4, 28),
                                  L(2, S(59))], typ=9), S(25)),
            59: (10, -1, M(None, [('f', 0, 1, None, -2, 12, 59)], typ=9), S(10)),
            22: (10, -1, M(None, [('f', 0, 1, None, -2, 24, 29)], typ=9), S(25)),
            87: (4, -1, M(None, [('f', 0, 1, None, -2, 12, 30), L(1, -1, 1, 2621441)], typ=9), S(26)),
            13: (13, -1, M(None, [], n=6, typ=13), S(25)),
            58: (13, -1, M(None, [L(0, -1, 1)]), S(13)), 64: (13, -1, M(None, [L(0, -1, 1)]), S(13)),
            14: (14, -1, M(None, [], typ=14), S(25)),
            24: (24, -1, M(None, [L(0, -1, 1)], typ=9), S(25)),
            16: (4, -1, M(None, [L(0, 32), L(1, S(200)), L(2, 31)], typ=9), S(26)),
            86: (11, -1, M(None, [('f', 0, 1, None, -2, 24, 53), L(1, -1, 1, 2621441)]), S(79)),
            54: (11, -1, M(None, [L(0, 54, 0)]), S(86)),
            100: (11, -1, None),
            79: (4, -1, M(None, [L(0, S(106)), L(2, S(86)), L(3, S(201)), L(5, S(75)), L(6, S(60)), L(7, 20), L(8, S(68)),
                                 L(9, 48), L(10, S(202))], typ=9), S(26)),
            11: (11, -1, M(None, [], typ=11), S(79)),
            75: (11, -1, M(None, [], n=16), S(79)),
            # online: log in, join by passcode, post a message, visited parties, leaderboards, dialogs
            200: (11, -1, M(None, [('f', 0, 1, None, -2, 24, -1), ('f', 1, 2, None, -2, 4, -1), L(2, 36)]), S(16)),
            201: (11, -1, M(None, [('f', 0, 2, None, -2, 6, 49)]), S(79)),
            202: (11, -1, M(None, [('f', 0, 1, None, -2, 24, 42)]), S(79)),
            68: (11, -1, M(None, [], n=15), S(79)), 23: (11, -1, M(None, [], n=8), S(79)), 51: (11, -1, M(None, [], n=1), S(79)),
            97: (11, -1, None), 98: (11, -1, None), 99: (11, -1, None), 101: (11, -1, None), 104: (11, -1, None),
            110: (11, -1, None),
            # the party room (fire challenges the chosen avatar), the match, the level reward
            106: (11, 11, M(None, [], n=0), S(79)),
            46: (11, -1, M(None, [L(0, -1, 1), L(1, 82), L(2, 83)]), S(106)),
            47: (11, -1, M(None, [L(0, -1, 1), L(1, C(126))]), S(106)),
            63: (11, -1, M(None, [L(0, -1, 1), L(1, S(106))]), S(106)),
            # the sync question (its row names the player, the party and its size), the party news (condition 132: the
            # last party reply brought notices) after a refresh
            60: (11, -1, M(None, [L(0, 60)]), S(79)),
            74: (11, S(79), M(None, [], typ=11), S(79)),
        },
    },
    {   # card game
        'start': S(13),
        'conditions': {18: (S(14), C(21)), 21: (S(15), S(16))},
        'commands': {25: S(11), 22: S(11), 23: S(13), 0: S(13), 9: S(13), 4: S(13), 7: S(0), 16: S(11), 17: S(11),
                     18: S(11), 19: S(11), 20: S(11), 21: S(13), 12: -1, 13: -1},
        'screens': {
            # 13, where the card part is entered and left, stands in a group of its own: leaving to it unloads
            # group 0, so each visit loads the card screens again (labels, chooser, saved games)
            13: (1, C(18), None),
            14: (0, -1, None), 15: (0, -1, None), 11: (0, -1, None), 16: (0, -1, None),
            0: (0, -1, M(None, [L(0, S(11)), ('r', 2, None, 0, 5, 12), ('c', 3, None, [None, None], 13), L(5, 21)],
                         n=13)),
        },
    },
]
TEXT_BANK = 1


def graph(g, texts):
    def text(t):
        if t is None:
            texts.append('%d.%d' % (TEXT_BANK, len(texts)))
            return TEXT_BANK << 16 | len(texts) - 1
        return t

    screens, conds = list(g['screens']), list(g['conditions'])
    node = lambda n: screens.index(n[1]) if n[0] == 's' else len(screens) + len(screens) + conds.index(n[1])
    commands = dict((c, -1 if t == -1 else node(t)) for c, t in g['commands'].items())
    goes = {}

    def command(a):
        if isinstance(a, tuple):
            if a not in goes:
                goes[a] = 150 + len(goes)
                commands[goes[a]] = node(a)
            return goes[a]
        return a

    items, groups = [], []
    for sid in screens:
        group, default, menu = g['screens'][sid][:3]
        groups.append(group)
        d = struct.pack('>iBB', sid, screens.index(sid), menu is not None)
        if menu:
            a, count, mode, typ, title, its = menu
            d += struct.pack('>BBBBiBB', a, count, mode, typ, text(title), 1, 0)
            d += struct.pack('>BBB', 1, 1, g['back']) if 'back' in g else b'\0'
            d += struct.pack('>B', len(its))
            for it in its:
                if it[0] == 'l':
                    d += struct.pack('>BBiBBh', 0, it[1], text(it[3]), 0, it[2], command(it[4]))
                elif it[0] == 'c':
                    d += struct.pack('>BBiBB', 1, it[1], text(it[2]), 0, len(it[3]))
                    d += b''.join(struct.pack('>i', text(v)) for v in it[3]) + struct.pack('>Bh', 0, command(it[4]))
                elif it[0] == 'r':
                    d += struct.pack('>BBiBBBh', 2, it[1], text(it[2]), 0, it[3], it[4], command(it[5]))
                else:
                    d += struct.pack('>BBiBBiBh', 3, it[1], text(it[3]), 0, it[2], text(it[4]), it[5], command(it[6]))
        items.append(d)
    lists = [bytes([len(g['screens'][s]) - 2] + [command(c) & 255 for c in (g['screens'][s][1],) + g['screens'][s][3:]])
             for s in screens]
    pairs = [bytes(node(t) for t in g['conditions'][c]) for c in conds]
    start = node(g['start'])
    table = [commands.get(c, -1) for c in range(max(commands) + 1)]
    parts = items + lists + pairs
    kinds = groups + [0] * len(lists) + conds
    head = struct.pack('>BB', len(table), 0) + b''.join(struct.pack('>h', t) for t in table)
    head += struct.pack('>BBBB', 0, len(items), len(lists), len(pairs)) + bytes(kinds)
    pos = len(head) + 2 * len(parts) + 1
    offsets = []
    for p in parts:
        offsets.append(pos)
        pos += len(p)
    return head + b''.join(struct.pack('>h', o) for o in offsets) + bytes([start]) + b''.join(parts)


def main():
    os.makedirs(OUT, exist_ok=True)
    write('p', b''.join(struct.pack('>B', k) + utf(v) for k, v in sorted(LABELS.items())))
    texts = []
    write('r1', bundle([graph(g, texts) for g in GRAPHS]))
    for lang in range(len(LANGUAGES)):
        write('l%d_%d' % (lang, TEXT_BANK), bundle([utf(t) for t in texts]))
    for lang, (name, code) in enumerate(LANGUAGES):
        for bank, count in STRING_BANKS.items():
            texts = [name, code] if bank == 0 else []
            write('l%d_%d' % (lang, bank), bundle([utf(texts[i] if i < len(texts) else '%d.%d' % (bank, i))
                                                   for i in range(count)]))
    binary = dict((i, sprite()) for i in SPRITES)
    binary.update((i, png(*size)) for i, size in IMAGES.items())
    binary.update(DATA)
    for bank in set(i >> 16 for i in binary):
        count = max(i & 0xFFFF for i in binary if i >> 16 == bank) + 1
        write('r%d' % bank, bundle([binary.get(bank << 16 | e, b'') for e in range(count)]))


if __name__ == '__main__':
    main()
