#!/usr/bin/env python3
"""Android build step for Maven (run by maven-antrun-plugin in generate-resources).

Unpacks each AAR's classes onto the class path (compile-scope AARs into classes/, test-only ones into
test-classes/), links the app's and the AARs' resources with Debian's aapt into resources.ap_, keeps the
library R classes for javac (the app's own R.java is the committed one, checked against the generated ids)
and writes the config that points Robolectric at the manifest, resources and assets.
Usage: resources.py <build directory>
"""
import os, re, shutil, subprocess, sys, zipfile

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.abspath(sys.argv[1])
main_dir = os.path.join(root, "src", "main")
aar_dir = os.path.join(target, "aar")
res_dirs, packages = [], []


def unpack(aar, classes_out, keep_res):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                with zipfile.ZipFile(z.open(name)) as jar:
                    for entry in jar.namelist():
                        if entry != "META-INF/MANIFEST.MF" and not entry.endswith("/"):
                            jar.extract(entry, classes_out)
        res = [n for n in z.namelist() if n.startswith("res/") and not n.endswith("/")]
        if keep_res and res:
            out = os.path.join(aar_dir, "res", os.path.basename(aar)[:-4])
            for n in res:
                z.extract(n, out)
                if "/values" in n and n.endswith(".xml"):
                    path = os.path.join(out, n)
                    text = open(path, encoding="utf-8").read()
                    # aapt v1 rejects <id name=…/>: the same declaration as an item
                    open(path, "w", encoding="utf-8").write(re.sub(r"<id (name=\"[^\"]+\")\s*/>", r'<item type="id" \1/>', text))
            res_dirs.append(os.path.join(out, "res"))
            packages.append(re.search(rb'package="([^"]+)"', z.read("AndroidManifest.xml")).group(1).decode())


main_aars = sorted(os.listdir(os.path.join(aar_dir, "main")))
for f in main_aars:
    unpack(os.path.join(aar_dir, "main", f), os.path.join(target, "classes"), True)
for f in sorted(os.listdir(os.path.join(aar_dir, "test"))):
    if f not in main_aars:
        unpack(os.path.join(aar_dir, "test", f), os.path.join(target, "test-classes"), False)

gen = os.path.join(aar_dir, "gen")
os.makedirs(gen, exist_ok=True)
assets = os.path.join(main_dir, "assets")
apk = os.path.join(target, "resources.ap_")
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", os.path.join(main_dir, "AndroidManifest.xml"),
       "-I", os.path.join(aar_dir, "android-all-14.jar"), "-S", os.path.join(main_dir, "res")]
for d in res_dirs:
    cmd += ["-S", d]
if os.path.isdir(assets):
    cmd += ["-A", assets]
cmd += ["-J", gen, "--extra-packages", ":".join(sorted(set(packages))), "-F", apk]
subprocess.run(cmd, check=True)

# The committed R.java must carry the ids aapt gave.
app_r = os.path.join("xin", "coren", "yipharm", "R.java")
generated = dict(re.findall(r"int (\w+)=(0x[0-9a-f]+);", open(os.path.join(gen, app_r)).read()))
for name, value in re.findall(r"int (\w+) = (0x[0-9a-f]+);", open(os.path.join(main_dir, "java", app_r)).read()):
    if generated.get(name) != value:
        sys.exit(f"R.java: {name} is {value}, aapt gave {generated.get(name)}")
os.remove(os.path.join(gen, app_r))
shutil.rmtree(os.path.join(target, "generated-sources", "r"), ignore_errors=True)
shutil.copytree(gen, os.path.join(target, "generated-sources", "r"))

config = os.path.join(target, "robolectric", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write(f"android_merged_manifest={os.path.join(main_dir, 'AndroidManifest.xml')}\n"
            f"android_resource_apk={apk}\nandroid_merged_assets={assets}\n"
            "android_custom_package=xin.coren.yipharm\n")
