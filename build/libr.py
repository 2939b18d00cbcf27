"""Writes each library's R.java from its own R.txt, with the final ids from the app's R.txt."""
import os, re, sys

def read(path):
    entries = {}
    for line in open(path, encoding="utf-8"):
        parts = line.split(None, 3)
        if len(parts) == 4:
            entries[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return entries

final = read(sys.argv[1])
out = sys.argv[2]
for lib in sys.argv[3:]:
    pkg = re.search(r'package="([^"]+)"', open(os.path.join(lib, "AndroidManifest.xml"), encoding="utf-8").read()).group(1)
    own = read(os.path.join(lib, "R.txt"))
    types = {}
    for (rtype, name), (jtype, _) in own.items():
        if (rtype, name) in final:
            types.setdefault(rtype, []).append((jtype, name, final[(rtype, name)][1]))
    d = os.path.join(out, *pkg.split("."))
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, "R.java"), "w", encoding="utf-8") as f:
        f.write("package %s;\npublic final class R {\n" % pkg)
        for rtype, items in sorted(types.items()):
            f.write("  public static final class %s {\n" % rtype)
            for jtype, name, value in sorted(items, key=lambda i: i[1]):
                f.write("    public static final %s %s = %s;\n" % (jtype, name, value))
            f.write("  }\n")
        f.write("}\n")
