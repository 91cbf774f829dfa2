#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml (and ids.xml) so that aapt gives every resource
the id that the project's own R.java names. Run by the build before aapt."""
import os
import re
import xml.etree.ElementTree as ET

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..")
R_JAVA = os.path.join(ROOT, "src/main/java/com/belvarex/plugin/R.java")
RES = os.path.join(ROOT, "src/main/res")
VALUE_TAGS = {"string": "string", "color": "color", "dimen": "dimen", "bool": "bool",
              "integer": "integer", "style": "style", "attr": "attr", "array": "array",
              "string-array": "array", "integer-array": "array"}


def r_java():
    ids, kind = {}, None
    for line in open(R_JAVA, encoding="utf-8"):
        m = re.match(r"\s*public static final class (\w+)", line)
        if m:
            kind = m.group(1)
        m = re.match(r"\s*public static final int (\w+) = (0x[0-9a-f]+);", line)
        if m and kind != "styleable":
            ids[(kind, m.group(1))] = m.group(2)
    return ids


def defined():
    found = {}
    for folder in sorted(os.listdir(RES)):
        kind = folder.split("-")[0]
        for name in sorted(os.listdir(os.path.join(RES, folder))):
            path = os.path.join(RES, folder, name)
            if kind != "values":
                found[(kind, name.split(".")[0])] = name.split(".")[0]
                if kind == "layout":
                    found.update((("id", i), i) for i in re.findall(r"@\+id/(\w+)", open(path, encoding="utf-8").read()))
                continue
            if name in ("public.xml", "ids.xml"):
                continue
            for el in ET.parse(path).getroot().iter():
                kind_of = "id" if el.tag == "item" and el.get("type") == "id" else VALUE_TAGS.get(el.tag)
                if kind_of and el.get("name") and not el.get("name").startswith("android:"):
                    found[(kind_of, el.get("name").replace(".", "_"))] = el.get("name")
    return found


def main():
    ids = r_java()
    have = defined()
    os.makedirs(os.path.join(RES, "values"), exist_ok=True)
    with open(os.path.join(RES, "values/ids.xml"), "w", encoding="utf-8") as out:
        out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        for kind, name in sorted(ids):
            if kind == "id":
                out.write('    <item type="id" name="%s"/>\n' % name)
        out.write("</resources>\n")
    with open(os.path.join(RES, "values/public.xml"), "w", encoding="utf-8") as out:
        out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        for kind, name in sorted(ids):
            if kind == "id" or (kind, name) in have:
                out.write('    <public type="%s" name="%s" id="%s"/>\n' % (kind, have.get((kind, name), name), ids[(kind, name)]))
        out.write("</resources>\n")


if __name__ == "__main__":
    main()
