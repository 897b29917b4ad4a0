#!/usr/bin/env python3
"""Writes the placeholder images and the alert sound under src/main/res.

Each image is one plain solid shape, coloured so that the pictures can be told apart
(star fill levels, pickup and drop markers, the red stop sign). Run from the project root;
the output is committed, so this only needs running again to change the placeholders.
"""
import math
import os
import struct
import wave
import zlib

RES = os.path.join("src", "main", "res")


def write_png(path, width, height, pixel):
    """pixel(x, y) returns (r, g, b, a) for the centre of pixel (x, y)."""
    rows = bytearray()
    for y in range(height):
        rows.append(0)
        for x in range(width):
            rows.extend(pixel(x + 0.5, y + 0.5))

    def chunk(kind, data):
        body = kind + data
        return struct.pack(">I", len(data)) + body + struct.pack(">I", zlib.crc32(body) & 0xFFFFFFFF)

    header = struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0)
    png = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", header) + chunk(b"IDAT", zlib.compress(bytes(rows), 9)) \
        + chunk(b"IEND", b"")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(png)


CLEAR = (0, 0, 0, 0)


def rgb(hex_colour):
    return tuple(int(hex_colour[i:i + 2], 16) for i in (0, 2, 4)) + (255,)


def circle(size, colour, ring=None, ring_width=0.0):
    r = size / 2.0

    def pixel(x, y):
        d = math.hypot(x - r, y - r)
        if d > r - 1:
            return CLEAR
        if ring and d > r - 1 - ring_width:
            return ring
        return colour
    return pixel


def polygon_contains(points, x, y):
    inside = False
    for i in range(len(points)):
        x1, y1 = points[i]
        x2, y2 = points[i - 1]
        if (y1 > y) != (y2 > y) and x < (x2 - x1) * (y - y1) / (y2 - y1) + x1:
            inside = not inside
    return inside


def star_points(size):
    c, outer, inner = size / 2.0, size / 2.0 - 1, size / 5.0
    points = []
    for i in range(10):
        radius = outer if i % 2 == 0 else inner
        angle = -math.pi / 2 + i * math.pi / 5
        points.append((c + radius * math.cos(angle), c + 2 + radius * math.sin(angle)))
    return points


def star(size, fill):
    """A star filled in gold from the left up to fill (0..1); the rest is light grey."""
    points = star_points(size)
    gold, grey = rgb("FFB300"), rgb("D0D0D0")

    def pixel(x, y):
        if not polygon_contains(points, x, y):
            return CLEAR
        return gold if x <= fill * size else grey
    return pixel


def octagon(size, colour):
    c, r = size / 2.0, size / 2.0 - 1
    points = [(c + r * math.cos(math.pi / 8 + i * math.pi / 4), c + r * math.sin(math.pi / 8 + i * math.pi / 4))
              for i in range(8)]

    def pixel(x, y):
        return colour if polygon_contains(points, x, y) else CLEAR
    return pixel


def menu_bars(size, colour):
    """Three horizontal bars (a menu button) on a clear background."""
    def pixel(x, y):
        if 4 <= x <= size - 4:
            for top in (size * 0.25, size * 0.5, size * 0.75):
                if abs(y - top) <= size / 16.0:
                    return colour
        return CLEAR
    return pixel


def solid(colour):
    return lambda x, y: colour


def write_tone(path, seconds=0.6, rate=8000, freq=880):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    frames = bytearray()
    count = int(seconds * rate)
    for i in range(count):
        fade = min(1.0, i / 400.0, (count - i) / 400.0)
        frames.append(int(128 + 100 * fade * math.sin(2 * math.pi * freq * i / rate)))
    with wave.open(path, "wb") as w:
        w.setnchannels(1)
        w.setsampwidth(1)
        w.setframerate(rate)
        w.writeframes(bytes(frames))


def main():
    drawable = os.path.join(RES, "drawable")
    mipmap = os.path.join(RES, "mipmap")
    for level in (0, 25, 50, 75, 100):
        write_png(os.path.join(drawable, "star_%d.png" % level), 48, 48, star(48, level / 100.0))
    write_png(os.path.join(drawable, "stop.png"), 48, 48, octagon(48, rgb("D32F2F")))
    write_png(os.path.join(drawable, "profile_pic.png"), 96, 96, circle(96, rgb("9E9E9E")))
    write_png(os.path.join(drawable, "meritmenu_512.png"), 256, 64, solid(rgb("FFB300")))
    write_png(os.path.join(mipmap, "ic_launcher.png"), 48, 48, circle(48, rgb("1565C0")))
    write_png(os.path.join(mipmap, "gp_app_icon.png"), 24, 24, circle(24, rgb("FFFFFF")))
    write_png(os.path.join(mipmap, "menu.png"), 24, 24, menu_bars(24, rgb("FFFFFF")))
    write_png(os.path.join(mipmap, "driver_location1.png"), 40, 40,
              circle(40, rgb("1565C0"), ring=rgb("FFFFFF"), ring_width=3))
    write_png(os.path.join(mipmap, "ic_location_30.png"), 30, 30,
              circle(30, rgb("2E7D32"), ring=rgb("FFFFFF"), ring_width=2))
    write_png(os.path.join(mipmap, "ic_drop.png"), 30, 30,
              circle(30, rgb("C62828"), ring=rgb("FFFFFF"), ring_width=2))
    write_tone(os.path.join(RES, "raw", "alert.wav"))


if __name__ == "__main__":
    main()
