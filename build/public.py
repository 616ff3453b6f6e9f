#!/usr/bin/env python3
"""Writes the public.xml that pins the packaged resources to the ids of the given R.java.

Usage: public.py R.java DUMP R.txt...  (DUMP: `aapt dump resources` of a first, unpinned package;
the libraries' R.txt files name the resources of theirs to pin)
Every resource of R.java that the table holds keeps its R.java id; the table's other resources
(the libraries') take the ids after the highest of their type, so none of them lands on an id
that R.java gives to a resource not written yet. Debian's aapt wants attr as the first type
(0x01), where R.java has anim: the two trade type ids here, and build/retype.py trades them back
in the packaged table and the libraries' R classes."""
import re
import sys
from xml.sax.saxutils import quoteattr

given = {}  # (type, name with '.' as '_') -> id
kind = None
for line in open(sys.argv[1]):
    m = re.match(r"\s*public static final class (\w+)", line)
    if m:
        kind = m.group(1)
        continue
    m = re.match(r"\s*public static final int (\w+) = (0x[0-9a-fA-F]+|\d+);", line)
    if m and kind != "styleable":
        given[(kind, m.group(1))] = int(m.group(2), 0)

held = []
for line in open(sys.argv[2]):
    m = re.match(r"\s*spec resource 0x[0-9a-f]+ [\w.]+:(\w+)/(\S+):", line)
    if m and (m.group(1), m.group(2)) not in held:
        held.append((m.group(1), m.group(2)))

named = set()
for path in sys.argv[3:]:
    for line in open(path):
        parts = line.split()
        if len(parts) > 2 and parts[1] != "styleable":
            named.add((parts[1], parts[2]))

top = {}
for (kind, _), value in given.items():
    top[kind] = max(top.get(kind, value), value)
print("<resources>")
for kind, name in sorted(held):
    value = given.get((kind, name.replace(".", "_")))
    if value is None:
        if kind not in top or (kind, name.replace(".", "_")) not in named:
            continue
        top[kind] += 1
        value = top[kind]
    if (value >> 16) & 0xFF in (0x01, 0x03):
        value ^= 0x020000
    print(f"    <public type={quoteattr(kind)} name={quoteattr(name)} id=\"0x{value:08x}\"/>")
    if kind == "id":  # aapt reads public.xml before the layouts' "@+id/"s
        print(f"    <item type=\"id\" name={quoteattr(name)}/>")
print("</resources>")
missing = len(given) - sum(1 for k, n in held if (k, n.replace(".", "_")) in given)
print(f"public.py: {missing} resources of R.java are not written yet", file=sys.stderr)
