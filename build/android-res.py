#!/usr/bin/env python3
"""Android part of the Maven build. With "unpack" (initialize): unpacks the AARs that copy-dependencies put
under target/aars (classes into target/aar-classes.jar, which the aar-classes profile puts on the class path;
test AARs into target/test-classes). Without (generate-sources): rewrites their res for
Debian's aapt v1, runs aapt over the app's res + the AARs' res to make the app's R, one R per library
package and the resources apk, and writes the test_config.properties that Robolectric reads."""
import glob, os, re, shutil, subprocess, sys, zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(BASE, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.xiaomi.appuniverse"
MAX_API = 29  # framework-res.apk is API 29
M2 = os.path.expanduser("~/.m2/repository")
POMS = {}


# What Gradle's Jetifier does for the one library here built against the support library (ARouter):
# its class references and the processor's class-name constants point at the AndroidX classes.
JETIFIER = [(a.encode(), b.encode()) for a, b in [
    ("android/support/v4/app/Fragment", "androidx/fragment/app/Fragment"),
    ("android/support/v4/app/ActivityCompat", "androidx/core/app/ActivityCompat"),
    ("android/support/v4/app/ActivityOptionsCompat", "androidx/core/app/ActivityOptionsCompat"),
    ("android/support/annotation/", "androidx/annotation/"),
    ("android.support.v4.app.Fragment", "androidx.fragment.app.Fragment"),
]]


def jetify(data):
    """Rewrites the UTF-8 entries of a class file's constant pool by the JETIFIER table."""
    if not data.startswith(b"\xca\xfe\xba\xbe"):
        return data
    out = bytearray(data[:10])
    count, i, index = int.from_bytes(data[8:10], "big"), 10, 1
    sizes = {3: 4, 4: 4, 5: 8, 6: 8, 7: 2, 8: 2, 9: 4, 10: 4, 11: 4, 12: 4, 15: 3, 16: 2, 17: 4, 18: 4, 19: 2, 20: 2}
    while index < count:
        tag = data[i]
        if tag == 1:
            length = int.from_bytes(data[i + 1:i + 3], "big")
            text = data[i + 3:i + 3 + length]
            for old, new in JETIFIER:
                text = text.replace(old, new)
            out += bytes([1]) + len(text).to_bytes(2, "big") + text
            i += 3 + length
        else:
            out += data[i:i + 1 + sizes[tag]]
            i += 1 + sizes[tag]
        index += 2 if tag in (5, 6) else 1
    return bytes(out + data[i:])


def jetify_processor():
    """The ARouter route processor, jetified, as a local artifact that kapt's processor path names."""
    src = os.path.join(M2, "com/alibaba/arouter-compiler/1.5.2/arouter-compiler-1.5.2.jar")
    dest_dir = os.path.join(M2, "local/jetifier/arouter-compiler/1.5.2")
    dest = os.path.join(dest_dir, "arouter-compiler-1.5.2.jar")
    if os.path.exists(dest) and os.path.getmtime(dest) >= os.path.getmtime(src):
        return
    os.makedirs(dest_dir, exist_ok=True)
    with zipfile.ZipFile(src) as z, zipfile.ZipFile(dest + ".tmp", "w") as out:
        for n in z.namelist():
            out.writestr(n, jetify(z.read(n)) if n.endswith(".class") else z.read(n))
    open(os.path.join(dest_dir, "arouter-compiler-1.5.2.pom"), "w").write(
        '<project><modelVersion>4.0.0</modelVersion><groupId>local.jetifier</groupId>'
        '<artifactId>arouter-compiler</artifactId><version>1.5.2</version></project>\n')
    os.replace(dest + ".tmp", dest)


def unpack(aar_dir, classes_dir):
    """Unzips each AAR under target/aar/; classes_dir gets the classes of its jars, or, when it names a
    .jar, one jar of them all."""
    out = {}
    jar_out = None
    if classes_dir.endswith(".jar"):
        aars = glob.glob(os.path.join(T, aar_dir, "**", "*.aar"), recursive=True) + [__file__]
        fresh = not os.path.exists(classes_dir) or os.path.getmtime(classes_dir) < max(map(os.path.getmtime, aars))
        jar_out, names = (zipfile.ZipFile(classes_dir + ".tmp", "w") if fresh else None), set()
    for aar in sorted(glob.glob(os.path.join(T, aar_dir, "**", "*.aar"), recursive=True)):
        name = os.path.basename(aar)[:-4]
        POMS[name] = os.path.join(M2, os.path.relpath(aar, os.path.join(T, aar_dir)))[:-4] + ".pom"
        dest = os.path.join(T, "aar", name)
        stamp = os.path.join(dest, ".stamp")
        if jar_out is not None or not os.path.exists(stamp) or os.path.getmtime(stamp) < os.path.getmtime(aar):
            shutil.rmtree(dest, ignore_errors=True)
            with zipfile.ZipFile(aar) as z:
                z.extractall(dest)
            jars = [os.path.join(dest, "classes.jar")] + glob.glob(os.path.join(dest, "libs", "*.jar"))
            for jar in jars:
                if os.path.exists(jar):
                    with zipfile.ZipFile(jar) as z:
                        for n in z.namelist():
                            # .kotlin_module files let Kotlin see the libraries' top-level functions
                            if not (n.endswith(".class") and not n.startswith("META-INF/")
                                    or n.endswith(".kotlin_module")):
                                continue
                            if jar_out is None:
                                if not classes_dir.endswith(".jar"):
                                    z.extract(n, classes_dir)
                            elif n not in names:
                                names.add(n)
                                jar_out.writestr(n, jetify(z.read(n)) if "arouter" in name else z.read(n))
            open(stamp, "w").close()
        out[name] = dest
    if jar_out is not None:
        jar_out.close()
        os.replace(classes_dir + ".tmp", classes_dir)
    return out


def qualifier_api(folder):
    m = re.search(r"-v(\d+)(?:-|$)", folder)
    return int(m.group(1)) if m else 0


def rewrite_values(text):
    text = re.sub(r"<id\s+name=", '<item type="id" name=', text)
    text = re.sub(r'(<item type="id" name="[^"]*"[^>]*?)\s*/>', r"\1/>", text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    # a format re-declared on a framework attr is refused by aapt v1
    text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', text)
    text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", text)
    # android:lStar is newer than framework-res; a local attr stands in for it
    text = text.replace('"android:lStar"', '"lStar"').replace("android:attr/lStar", "attr/lStar")
    return text


def prepare_res(name, src):
    res = os.path.join(src, "res")
    if not os.path.isdir(res) or not os.listdir(res):
        return None
    dest = os.path.join(T, "aar-res", name)
    shutil.rmtree(dest, ignore_errors=True)
    for folder in os.listdir(res):
        if qualifier_api(folder) > MAX_API:
            continue
        for f in os.listdir(os.path.join(res, folder)):
            p = os.path.join(res, folder, f)
            os.makedirs(os.path.join(dest, folder), exist_ok=True)
            q = os.path.join(dest, folder, f)
            if f.endswith(".xml"):
                text = open(p, encoding="utf-8").read()
                if folder.startswith("values"):
                    text = rewrite_values(text)
                else:
                    text = text.replace("@id/", "@+id/").replace("?android:attr/lStar", "?attr/lStar")
                    text = re.sub(r'android:lStar="[^"]*"', "", text)
                open(q, "w", encoding="utf-8").write(text)
            else:
                shutil.copy(p, q)
    return dest


def aar_package(src):
    m = re.search(r'package="([^"]+)"', open(os.path.join(src, "AndroidManifest.xml")).read())
    return m.group(1)


def pom_order(names):
    """Dependents before their dependencies: aapt v1 takes the first -S that holds a name."""
    deps = {}
    by_artifact = {re.sub(r"-[0-9][^-]*(-.*)?$", "", n): n for n in names}
    for n in names:
        art = re.sub(r"-[0-9][^-]*(-.*)?$", "", n)
        text = open(POMS[n]).read() if os.path.exists(POMS[n]) else ""
        deps[n] = {by_artifact[a] for a in re.findall(r"<artifactId>([^<]+)</artifactId>", text)[1:]
                   if a in by_artifact and by_artifact[a] != n}
    order, seen = [], set()

    def visit(n):
        if n in seen:
            return
        seen.add(n)
        for d in sorted(deps[n]):
            visit(d)
        order.append(n)
    for n in sorted(names):
        visit(n)
    return list(reversed(order))


def read_rtxt(path):
    rows = []
    for line in open(path):
        parts = line.split(None, 3)
        if len(parts) == 4:
            rows.append(parts)
    return rows


def write_lib_r(package, lib_rows, final, out_dir):
    classes = {}
    for kind, typ, name, _ in lib_rows:
        value = final.get((typ, name))
        if value is None:
            value = ("{ }" if kind == "int[]" else "0")
        classes.setdefault(typ, []).append(f"    public static {kind} {name} = {value};")
    path = os.path.join(out_dir, *package.split("."), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    body = [f"package {package};", "", "public final class R {"]
    for typ in sorted(classes):
        body.append(f"  public static final class {typ} {{")
        body += classes[typ]
        body.append("  }")
    body.append("}")
    open(path, "w").write("\n".join(body) + "\n")


def main():
    classes = os.path.join(T, "aar-classes.jar")
    test_classes = os.path.join(T, "test-classes")
    os.makedirs(test_classes, exist_ok=True)
    main_aars = unpack("aars", classes)
    unpack_test(test_classes, main_aars)
    jetify_processor()
    if sys.argv[1:] == ["unpack"]:
        return
    names = pom_order(list(main_aars))
    res_dirs = [d for d in (prepare_res(n, main_aars[n]) for n in names) if d]
    os.makedirs(os.path.join(T, "aar-res", "lstar", "values"), exist_ok=True)
    open(os.path.join(T, "aar-res", "lstar", "values", "attrs.xml"), "w").write(
        '<resources><attr name="lStar" format="float"/></resources>\n')
    res_dirs.append(os.path.join(T, "aar-res", "lstar"))

    gen = os.path.join(T, "generated-sources", "r")
    out = os.path.join(T, "aapt")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    os.makedirs(out, exist_ok=True)
    manifest = os.path.join(BASE, "src", "main", "AndroidManifest.xml")
    cmd = ["aapt", "package", "-f", "-m", "--no-crunch", "--auto-add-overlay", "-M", manifest, "-I", FRAMEWORK]
    app_res = os.path.join(BASE, "src", "main", "res")
    if os.path.isdir(app_res):
        cmd += ["-S", app_res]
    for d in res_dirs:
        cmd += ["-S", d]
    assets = os.path.join(BASE, "src", "main", "assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    apk = os.path.join(out, "resources.ap_")
    # the player SDK's classes read the app's ids through an R of their own package
    cmd += ["--extra-packages", "com.belralin.playersdk.videoplayer"]
    cmd += ["-F", apk, "-J", gen, "--output-text-symbols", out]
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode != 0:
        sys.stderr.write(r.stdout + r.stderr)
        sys.exit(1)
    final = {(typ, name): value for kind, typ, name, value in read_rtxt(os.path.join(out, "R.txt"))}
    done = {APP_PACKAGE}
    for n in names:
        src = main_aars[n]
        rtxt = os.path.join(src, "R.txt")
        if not os.path.exists(rtxt) or not os.path.getsize(rtxt):
            continue
        package = aar_package(src)
        if package in done:
            continue
        done.add(package)
        write_lib_r(package, read_rtxt(rtxt), final, gen)

    tools = os.path.join(T, "classes", "com", "android", "tools")
    os.makedirs(tools, exist_ok=True)
    open(os.path.join(tools, "test_config.properties"), "w").write(
        f"android_merged_manifest={manifest}\nandroid_resource_apk={apk}\n"
        f"android_custom_package={APP_PACKAGE}\n")


def unpack_test(test_classes, main_aars):
    staging = os.path.join(T, "aars-test-only")
    shutil.rmtree(staging, ignore_errors=True)
    os.makedirs(staging)
    for aar in glob.glob(os.path.join(T, "aars-test", "**", "*.aar"), recursive=True):
        if os.path.basename(aar)[:-4] not in main_aars:
            rel = os.path.relpath(aar, os.path.join(T, "aars-test"))
            os.makedirs(os.path.dirname(os.path.join(staging, rel)), exist_ok=True)
            shutil.copy(aar, os.path.join(staging, rel))
    return unpack("aars-test-only", test_classes)


if __name__ == "__main__":
    main()
