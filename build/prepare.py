#!/usr/bin/env python3
"""Build step run by Maven at generate-sources (see pom.xml).

1. Unpacks each AAR that Maven copied to target/aars and puts its classes on the class path (target/classes).
2. Packages the resources with Debian's aapt (app + AAR res against framework-res.apk): R classes and target/app.ap_,
   and tells Robolectric where they are (com/android/tools/test_config.properties).
3. Generates a view binding class (package databinding) for each layout, as Android's view binding does.
4. Mirrors src/main/java into target/src-main, less the first-commit files named in the exclusion list (argv[1]).
"""
import os
import re
import shutil
import subprocess
import sys
import xml.etree.ElementTree as ET
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, "target")
RES = os.path.join(ROOT, "src/main/res")
MANIFEST = os.path.join(ROOT, "src/main/AndroidManifest.xml")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
ANDROID = "{http://schemas.android.com/apk/res/android}"


def unpack_aars():
    classes = os.path.join(T, "classes")
    os.makedirs(classes, exist_ok=True)
    aars = []
    src = os.path.join(T, "aars")
    for name in sorted(os.listdir(src)) if os.path.isdir(src) else []:
        dest = os.path.join(T, "aar", name[:-4])
        stamp = os.path.join(dest, ".unpacked")
        if not os.path.exists(stamp):
            shutil.rmtree(dest, ignore_errors=True)
            with zipfile.ZipFile(os.path.join(src, name)) as z:
                z.extractall(dest)
            jars = [os.path.join(dest, "classes.jar")]
            libs = os.path.join(dest, "libs")
            jars += [os.path.join(libs, j) for j in os.listdir(libs)] if os.path.isdir(libs) else []
            for jar in jars:
                if os.path.exists(jar):
                    with zipfile.ZipFile(jar) as z:
                        z.extractall(classes)
            fix_res(os.path.join(dest, "res"))
            open(stamp, "w").close()
        aars.append(dest)
    return aars


def fix_res(res):
    """Rewrites the three constructs of newer AAR resources that aapt 1 rejects."""
    for folder, _, files in os.walk(res):
        values = os.path.basename(folder).startswith("values")
        for f in files:
            if not f.endswith(".xml"):
                continue
            path = os.path.join(folder, f)
            text = open(path, encoding="utf-8").read()
            if values:
                new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                new = re.sub(r'<attr\b[^>]*name="android:[^"]*"[^>]*>',
                             lambda m: re.sub(r'\s+format="[^"]*"', "", m.group(0)), new)
            else:
                new = text.replace('"@id/', '"@+id/')
            if new != text:
                open(path, "w", encoding="utf-8").write(new)


def package_of(manifest):
    m = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read())
    return m.group(1) if m else None


def run_aapt(aars):
    r_dir = os.path.join(T, "generated-sources/r")
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    res_dirs, packages = [], []
    for d in aars:
        if os.path.isdir(os.path.join(d, "res")):
            res_dirs.append(os.path.join(d, "res"))
        pkg = package_of(os.path.join(d, "AndroidManifest.xml"))
        if pkg and pkg not in packages:
            packages.append(pkg)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", MANIFEST, "-S", RES]
    for d in res_dirs:
        cmd += ["-S", d]
    assets = os.path.join(ROOT, "src/main/assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    cmd += ["-I", FRAMEWORK, "--extra-packages", ":".join(packages), "-J", r_dir, "-F", os.path.join(T, "app.ap_")]
    subprocess.run(cmd, check=True)
    config = os.path.join(T, "classes/com/android/tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.brinebex.videomaker\n"
                % (os.path.join(T, "app.ap_"), MANIFEST))


def camel(name):
    return re.sub(r"_([a-zA-Z0-9])", lambda m: m.group(1).upper(), name)


def view_type(tag):
    if "." in tag:
        return tag
    if tag in ("View", "ViewGroup", "SurfaceView", "TextureView", "ViewStub"):
        return "android.view." + tag
    if tag == "WebView":
        return "android.webkit.WebView"
    return "android.widget." + tag


def res_id(value):
    return value.split("/", 1)[1] if value and value.startswith(("@+id/", "@id/")) else None


def write_bindings():
    out = os.path.join(T, "generated-sources/binding/databinding")
    shutil.rmtree(os.path.dirname(out), ignore_errors=True)
    os.makedirs(out)
    layouts = os.path.join(RES, "layout")
    for f in sorted(os.listdir(layouts)) if os.path.isdir(layouts) else []:
        if not f.endswith(".xml"):
            continue
        layout = f[:-4]
        root = ET.parse(os.path.join(layouts, f)).getroot()
        if root.tag == "merge":
            continue
        cls = "".join(p[:1].upper() + p[1:] for p in layout.split("_")) + "Binding"
        fields, inits, seen = [], [], set()
        for el in root.iter():
            rid = res_id(el.get(ANDROID + "id"))
            if not rid or camel(rid) in seen or el.tag in ("fragment", "requestFocus"):
                continue
            seen.add(camel(rid))
            if el.tag == "include":
                inc = el.get("layout").split("/", 1)[1]
                typ = "".join(p[:1].upper() + p[1:] for p in inc.split("_")) + "Binding"
                init = "%s.bind(root.findViewById(R.id.%s))" % (typ, rid)
            else:
                typ = view_type(el.tag)
                init = "root.findViewById(R.id.%s)" % rid
            fields.append("  public final %s %s;\n" % (typ, camel(rid)))
            inits.append("    this.%s = %s;\n" % (camel(rid), init))
        root_type = view_type(root.tag)
        with open(os.path.join(out, cls + ".java"), "w") as j:
            j.write("// Generated by build/prepare.py from res/layout/%s.xml, as Android's view binding does.\n"
                    "package databinding;\n\nimport android.view.LayoutInflater;\nimport android.view.View;\n"
                    "import android.view.ViewGroup;\nimport com.brinebex.videomaker.R;\n\n"
                    "public final class %s {\n  private final %s rootView;\n%s\n"
                    "  private %s(View root) {\n    this.rootView = (%s) root;\n%s  }\n\n"
                    "  public %s getRoot() { return rootView; }\n\n"
                    "  public static %s inflate(LayoutInflater inflater) { return inflate(inflater, null, false); }\n\n"
                    "  public static %s inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {\n"
                    "    View root = inflater.inflate(R.layout.%s, parent, false);\n"
                    "    if (attach) parent.addView(root);\n    return bind(root);\n  }\n\n"
                    "  public static %s bind(View root) { return new %s(root); }\n}\n"
                    % (layout, cls, root_type, "".join(fields), cls, root_type, "".join(inits), root_type,
                       cls, cls, layout, cls, cls))


def mirror_sources(excluded_list):
    excluded = set()
    if os.path.exists(excluded_list):
        for line in open(excluded_list):
            line = line.strip()
            if line and not line.startswith("#"):
                excluded.add(line)
    src = os.path.join(ROOT, "src/main/java")
    out = os.path.join(T, "src-main")
    shutil.rmtree(out, ignore_errors=True)
    for folder, _, files in os.walk(src):
        for f in files:
            path = os.path.join(folder, f)
            rel = os.path.relpath(path, ROOT)
            if rel in excluded:
                continue
            dest = os.path.join(out, os.path.relpath(path, src))
            os.makedirs(os.path.dirname(dest), exist_ok=True)
            os.symlink(path, dest)
    os.makedirs(out, exist_ok=True)


if __name__ == "__main__":
    run_aapt(unpack_aars())
    write_bindings()
    mirror_sources(sys.argv[1] if len(sys.argv) > 1 else "")
