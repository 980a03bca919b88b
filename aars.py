"""Build step (run by the pom in `initialize`): Maven puts no AAR on a class path, so this unpacks
each AAR's classes.jar and libs/*.jar into target/classes, writes and compiles an R class per AAR
package from its R.txt, and gathers the AARs' default strings into target/aar-res for aapt, under
the same ids as in those R classes.

Usage: python3 aars.py AAR[:AAR...]
"""
import io, os, re, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

classes, rsrc, res = "target/classes", "target/aar-r", "target/aar-res/values"
ids = {}  # (type, name) -> id, the same in every package's R
types = []
packages = {}  # package -> {type: {name: line}}
strings = {}  # name -> <string> element, first of a name wins


def res_id(typ, name):
    if (typ, name) not in ids:
        if typ == "string":  # library strings share the app's string type, clear of app_name
            ids[typ, name] = 0x7F090100 + sum(t == "string" for t, _ in ids)
        else:
            if typ not in types:
                types.append(typ)
            ids[typ, name] = 0x7F200000 + (types.index(typ) << 16) + sum(t == typ for t, _ in ids)
    return ids[typ, name]


for aar in filter(None, sys.argv[1].split(os.pathsep)):
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        for jar in [n for n in names if n == "classes.jar" or re.fullmatch(r"libs/[^/]+\.jar", n)]:
            zipfile.ZipFile(io.BytesIO(z.read(jar))).extractall(classes)
        package = re.search(rb'package="([^"]+)"', z.read("AndroidManifest.xml")).group(1).decode()
        if "R.txt" in names:
            fields = packages.setdefault(package, {})
            for line in z.read("R.txt").decode().splitlines():
                kind, typ, name, value = line.split(" ", 3)
                if kind == "int" and typ != "styleable":
                    value = "0x%08x" % res_id(typ, name)
                fields.setdefault(typ, {})[name] = "public static %s %s = %s;" % (
                    kind, name, value if kind == "int" else "{" + value.strip("{} ") + "}")
        if "res/values/values.xml" in names:
            for s in ET.fromstring(z.read("res/values/values.xml")).iter("string"):
                strings.setdefault(s.get("name"), s)

for package, fields in packages.items():
    path = os.path.join(rsrc, *package.split("."), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w") as out:
        out.write("package %s;\npublic final class R {\n" % package)
        for typ, lines in fields.items():
            out.write(" public static final class %s {\n  %s\n }\n" % (typ, "\n  ".join(lines.values())))
        out.write("}\n")

os.makedirs(res, exist_ok=True)
root = ET.Element("resources")
for name, s in strings.items():
    if ("string", name) in ids:
        root.append(s)
        ET.SubElement(root, "public", type="string", name=name, id="0x%08x" % ids["string", name])
ET.ElementTree(root).write(os.path.join(res, "values.xml"), encoding="utf-8", xml_declaration=True)

sources = [os.path.join(d, f) for d, _, fs in os.walk(rsrc) for f in fs]
subprocess.run(["javac", "-nowarn", "-d", classes] + sources, check=True)
