#!/usr/bin/env python3
"""Writes the game's bundled resources into src/main/resources: flat-colour placeholder images,
silent sounds, the city maps and the level files (formats: unnamed.MissionGame, LevelInfo).
Run from the project's root: python3 tools/resources.py"""
import math, os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def png(name, w, h, pixel):
    """pixel(x, y) gives (r, g, b, a)."""
    raw = b''.join(b'\0' + b''.join(bytes(pixel(x, y)) for x in range(w)) for y in range(h))
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    data = (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))
    open(os.path.join(OUT, name), 'wb').write(data)


CLEAR = (0, 0, 0, 0)


def strip(name, frames, size, shape):
    """A strip of frames side by side; shape(frame, x, y) relative to the frame's centre."""
    png(name, frames * size, size,
        lambda x, y: shape(x // size, x % size - size / 2 + 0.5, y - size / 2 + 0.5) or CLEAR)


def rotated(frame, x, y):
    """The point in the frame's own axes: frame f faces f * 45 degrees clockwise from east."""
    a = math.radians(frame * 45)
    return x * math.cos(a) + y * math.sin(a), -x * math.sin(a) + y * math.cos(a)


def car(colour):
    def shape(f, x, y):
        u, v = rotated(f, x, y)
        if abs(u) <= 7 and abs(v) <= 4:
            return (255, 255, 255, 255) if u > 3 else colour + (255,)
    return shape


def images():
    png('1.png', 64, 32, lambda x, y: (0, 0, 160, 255))
    png('2.png', 120, 60, lambda x, y: (200, 0, 0, 255) if 10 <= y < 50 else (0, 0, 0, 255))
    for i, building in enumerate([(230, 170, 120), (200, 200, 160), (170, 120, 90)]):
        colours = [(0, 0, 0), (90, 90, 90), (90, 90, 90), building, (40, 140, 40), (30, 60, 200),
                   (60, 100, 230), (0, 0, 0)]
        png('%d.png' % (3 + i), 128, 16, lambda x, y: colours[x // 16] + (255,)
            if not (x // 16 == 2 and abs(x % 16 - 8) < 2 and abs(y - 8) < 2) else (140, 140, 140, 255))
    for i, colour in enumerate([(0, 90, 255), (20, 20, 20), (220, 0, 0), (0, 170, 0)]):
        strip('%d.png' % (6 + i), 8, 16, car(colour))
    strip('10.png', 8, 8, lambda f, x, y: ((255, 255, 255, 255) if rotated(f, x, y)[0] > 1 else
                                           (230, 200, 50, 255)) if x * x + y * y <= 9 else None)
    strip('11.png', 4, 8, lambda f, x, y: (255, 255, 0, 255) if x * x + y * y <= (f + 1) ** 2 else None)
    strip('12.png', 4, 8, lambda f, x, y: (160, 160, 160, 200) if x * x + y * y <= (f + 1) ** 2 else None)
    strip('13.png', 4, 16, lambda f, x, y: (255, 120, 0, 255) if x * x + y * y <= (2 * f + 2) ** 2 else None)
    strip('14.png', 2, 12, lambda f, x, y: [(0, 255, 0, 255), (255, 255, 0, 255)][f])
    png('15.png', 8, 8, lambda x, y: (255, 0, 0, 255) if abs(x - 3.5) <= (7 - y) / 2 else CLEAR)
    for i, colour in enumerate([(0, 200, 0), (255, 140, 0), (220, 0, 0)]):
        png('%d.png' % (16 + i), 8 * 32, 12, lambda x, y: colour + (255,) if x % 32 < (x // 32 + 1) * 4
            else (40, 40, 40, 255))
    strip('19.png', 8, 16, lambda f, x, y: (255, 255, 0, 255)
          if abs(rotated(f, x, y)[1]) <= (6 - rotated(f, x, y)[0]) / 2 and rotated(f, x, y)[0] >= -6 else None)


def sounds():
    # one bar of silence: format 0, one track, a tempo, the end of the track
    track = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x83\x60\xff\x2f\x00'
    midi = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 480) + b'MTrk' + struct.pack('>I', len(track)) + track
    for i in range(1, 13):
        open(os.path.join(OUT, '%d.mid' % i), 'wb').write(midi)


def shorts(*values):
    return struct.pack('>%dh' % len(values), *values)


ROAD, NODE, BUILDING, PARK, WATER = 1, 2, 3, 4, -1
ATTRS = [[0] * 12, [1] + [0] * 11, [2] + [0] * 9 + [112, 0], [3] + [0] * 9 + [3, 15],
         [4] + [0] * 9 + [1, 0], [5] + [0] * 9 + [3, 15], [6] + [0] * 9 + [3, 15]]


def city(index, sheet, water, parks, closed):
    """A 64 x 64 grid of 3-tile roads every 8 tiles, nodes at the crossings' centres (8k + 3)."""
    size = 64
    cells = [[BUILDING] * size for _ in range(size)]
    for y in range(size):
        for x in range(size):
            inside = 2 <= x <= 60 and 2 <= y <= 60
            if inside and (y % 8 in (2, 3, 4) or x % 8 in (2, 3, 4)):
                cells[y][x] = NODE if y % 8 == 3 and x % 8 == 3 else ROAD
            elif inside:
                block = (x // 8, y // 8)
                cells[y][x] = WATER if block in water else PARK if block in parks else BUILDING
    for (x0, y0, x1, y1) in closed:
        for y in range(y0, y1 + 1):
            for x in range(x0, x1 + 1):
                cells[y][x] = BUILDING
    data = shorts(size, size, 16, len(ATTRS))
    for attr in ATTRS:
        data += shorts(*attr)
    data += shorts(2) + shorts(*[0] * 7) + shorts(1, 5, 5, 0, 0, 0, 2)
    data += shorts(2, 5, 6) + shorts(sheet)
    data += b''.join(struct.pack('>%db' % size, *row) for row in cells)
    open(os.path.join(OUT, '%d.dat' % index), 'wb').write(data)


def string(text):
    raw = (text or '').encode('latin-1')
    return shorts(len(raw)) + raw


def level(index, mission, area, title, subtitle, briefing, goals, time=-1, gold=1000, flags=0,
          traffic=(2, 2, 0, 1), width=0, health=100, start=(2, 6, 90), units=(), points=()):
    fields = dict(version=1, flags=flags, count=len(goals), timeLimit=time, points=gold,
                  trafficLimit=traffic[0], counter2=traffic[1], counter3=traffic[2], counter4=traffic[3],
                  range=width, mapIndex=area, type=mission, health=health)
    order = ['version', 'flags', 'count', 'timeLimit', 'points', 'speed', 'lanes', 'trafficLimit', 'weather',
             'fuel', 'damage', 'lives', 'score', 'gear', 'time', 'range', 'mapIndex', 'counter2', 'counter3',
             'counter4', 'needed', 'type', 'health']
    data = shorts(*[fields.get(name, 0) for name in order])
    frames = [list(start) + [0]] + [list(u) for u in units] + [[0] * 4] * (2 - len(units))
    frames += [list(p) + [0] for p in points] + [[0] * 4] * (2 - len(points))
    for frame in frames:
        data += shorts(*frame)
    hint = 'Follow the guide arrow.'
    data += string(title) + string(subtitle) + string(hint) + string(briefing)
    for goal in goals:
        data += string(goal)
    open(os.path.join(OUT, '%d.dat' % index), 'wb').write(data)


def levels():
    level(3, 0, 0, 'Drive', 'Reach both checkpoints in time.', 'Reach both checkpoints before the time runs out.',
          ['Checkpoint 1', 'Checkpoint 2'], time=90, flags=1, points=[(27, 3, 24), (51, 35, 24)])
    level(4, 1, 0, 'Follow', 'Follow the marked car to its destination.',
          'Follow the marked car. Do not get too close, and do not lose it.', ['Follow the car'],
          width=200, units=[(3, 11, 6, 2)], points=[(43, 35, 24)])
    level(5, 2, 0, 'Evade', 'Lose the police or outlast the clock.', 'Lose your pursuers or hold out until the time runs out.',
          ['Evade the police'], time=60, width=300, units=[(11, 3, 5, 0), (3, 19, 5, 0)])
    level(6, 3, 0, 'Kill', 'Wreck the marked car.', 'Ram the marked car until it is wrecked.', ['Wreck the car'],
          time=120, health=60, units=[(19, 11, 7, 0)])
    level(7, 4, 0, 'Defend', 'Keep the marked car alive.', 'Keep the attacker off the marked car until it gets home.',
          ['Defend the car'], units=[(19, 3, 6, 2), (3, 27, 5, 3)], points=[(51, 51, 24)])
    level(8, 0, 0, '*Speed Demon*', 'Two checkpoints, little time.', 'Reach both checkpoints. Hurry!',
          ['Checkpoint 1', 'Checkpoint 2'], time=45, points=[(27, 19, 24), (51, 51, 24)])
    level(9, 2, 0, '*Fugitive*', 'Lose the police or outlast the clock.', 'Every cop in town is after you.',
          ['Evade the police'], time=90, width=400, traffic=(3, 1, 1, 1), units=[(11, 3, 5, 0), (3, 11, 5, 0)])
    level(10, 1, 0, 'Miami: The Tail', 'Follow the courier to the gang.', 'Tanner, a courier leaves the docks. '
          'Follow him to the gang, but keep your distance.', ['Follow the courier'], flags=1, width=200,
          units=[(3, 11, 6, 2)], points=[(51, 27, 24)])
    level(11, 3, 1, 'Nice: The Getaway Car', 'Wreck the gang\'s getaway car.', 'The gang\'s driver is in Nice. '
          'Wreck his car before he gets away.', ['Wreck the getaway car'], flags=1, time=150, health=60,
          units=[(19, 19, 7, 0)])
    level(12, 2, 2, 'Istanbul: Escape', 'Lose the gang\'s cars.', 'Your cover is blown. Lose the gang in the '
          'streets of Istanbul.', ['Lose the gang'], flags=1, time=90, width=300,
          units=[(11, 3, 5, 0), (3, 11, 5, 0)])


os.makedirs(OUT, exist_ok=True)
images()
sounds()
city(0, 3, water={(6, 1), (6, 2), (6, 3), (6, 4)}, parks={(2, 2)}, closed=[])
city(1, 4, water={(1, 6), (2, 6), (3, 6), (4, 6)}, parks={(1, 1), (3, 3), (5, 1)}, closed=[])
city(2, 5, water={(0, 3), (0, 4)}, parks={(4, 4)}, closed=[(29, 26, 33, 28), (34, 13, 36, 17)])
levels()
