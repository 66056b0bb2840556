#!/usr/bin/env python3
"""Android build steps that plain Maven lacks, run in generate-sources.

1. Unpacks each AAR's classes.jar and libs/*.jar into target/classes (test AARs into target/test-classes).
2. Copies the AARs' res/ through a filter for Debian's aapt v1 and compiles them with src/main/res.
3. Writes a small R class per library package from the AAR's R.txt, with aapt's final values.
4. Writes com/android/tools/test_config.properties, which Robolectric reads.
Usage: android_resources.py <project dir> <target dir>
"""
import io
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
PACKAGE = "com.sr.ghostnexus"


def unpack_classes(aar_dir, classes_dir):
    stamp = os.path.join(classes_dir, ".aars-unpacked")
    if not os.path.isdir(aar_dir) or os.path.exists(stamp):
        return
    for name in sorted(os.listdir(aar_dir)):
        with zipfile.ZipFile(os.path.join(aar_dir, name)) as aar:
            for entry in aar.namelist():
                if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                    with zipfile.ZipFile(io.BytesIO(aar.read(entry))) as jar:
                        for member in jar.namelist():
                            if member.endswith(".kotlin_module") or not (member.startswith("META-INF/") or member.endswith("/")):
                                jar.extract(member, classes_dir)
    open(stamp, "w").close()


def api_level(folder):
    match = re.search(r"-v(\d+)(?:-|$)", folder)
    return int(match.group(1)) if match else 0


def expand_macros(text, macros):
    return re.sub(r"@macro/(\w+)", lambda match: expand_macros(macros[match.group(1)], macros), text)


def filter_values(text, macros):
    text = re.sub(r"<id\s+name=\"([^\"]+)\"\s*(?:/>|>\s*</id>)", r'<item type="id" name="\1"/>', text)
    text = expand_macros(text, macros)
    text = re.sub(r"\s*<macro\s+name=\"[^\"]+\"\s*>[^<]*</macro>", "", text)
    text = re.sub(r"<dimen(\s+name=\"[^\"]+\"\s*)>([^<]*%)</dimen>", r'<item type="dimen"\1>\2</item>', text)
    text = re.sub(r"\s*<item\s+name=\"android:lStar\"\s*>[^<]*</item>", "", text)

    def styleable(match):
        seen = set()

        def attr(element):
            text = element.group(0)
            name = re.search(r"name=\"([^\"]+)\"", text).group(1)
            if name == "android:lStar":
                name, text = "android_lStar", '<attr name="android_lStar"/>'
            elif name.startswith("android:"):
                text = re.sub(r"\s+format=\"[^\"]*\"", "", text)
            if name in seen:
                return ""
            seen.add(name)
            return text

        return re.sub(r"<attr\b[^>]*?(?:/>|>[\s\S]*?</attr>)", attr, match.group(0))

    return re.sub(r"<declare-styleable[\s\S]*?</declare-styleable>", styleable, text)


def filter_xml(text, macros):
    text = expand_macros(text.replace('"@id/', '"@+id/'), macros)
    return re.sub(r"\s+android:lStar=\"[^\"]*\"", "", text)


def copy_aar_res(aar_dir, res_root):
    """Returns [(res dir, package, R.txt text)] for the AARs that carry resources or R symbols."""
    shutil.rmtree(res_root, ignore_errors=True)
    libraries = []
    macros = {}
    for name in sorted(os.listdir(aar_dir)):
        with zipfile.ZipFile(os.path.join(aar_dir, name)) as aar:
            for entry in aar.namelist():
                if entry.startswith("res/values") and entry.endswith(".xml"):
                    for macro in re.finditer(r"<macro\s+name=\"([^\"]+)\"\s*>([^<]*)</macro>",
                                             aar.read(entry).decode("utf-8")):
                        macros[macro.group(1)] = macro.group(2).strip()
    for name in sorted(os.listdir(aar_dir)):
        with zipfile.ZipFile(os.path.join(aar_dir, name)) as aar:
            entries = aar.namelist()
            manifest = aar.read("AndroidManifest.xml").decode("utf-8")
            package = re.search(r"package=\"([^\"]+)\"", manifest).group(1)
            symbols = aar.read("R.txt").decode("utf-8") if "R.txt" in entries else ""
            res_dir = os.path.join(res_root, name[:-4], "res")
            has_res = False
            for entry in entries:
                parts = entry.split("/")
                if parts[0] != "res" or len(parts) != 3 or not parts[2] or api_level(parts[1]) >= 30:
                    continue
                data = aar.read(entry)
                if entry.endswith(".xml"):
                    text = data.decode("utf-8")
                    text = filter_values(text, macros) if parts[1].startswith("values") else filter_xml(text, macros)
                    data = text.encode("utf-8")
                os.makedirs(os.path.join(res_dir, parts[1]), exist_ok=True)
                with open(os.path.join(res_dir, parts[1], parts[2]), "wb") as out:
                    out.write(data)
                has_res = True
            if has_res and "android_lStar" in str(symbols) and not any(r[3] for r in libraries):
                os.makedirs(os.path.join(res_dir, "values"), exist_ok=True)
                with open(os.path.join(res_dir, "values", "android_lstar.xml"), "w") as out:
                    out.write('<resources><attr name="android_lStar" format="float"/></resources>\n')
                libraries.append((res_dir, package, symbols, True))
            else:
                libraries.append((res_dir if has_res else None, package, symbols, False))
    return libraries


def read_symbols(path):
    values = {}
    with open(path) as handle:
        for line in handle:
            parts = line.split(None, 3)
            if len(parts) == 4:
                values[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return values


def write_library_r(libraries, final, gen_dir):
    by_package = {}
    for _, package, symbols, _ in libraries:
        if package == PACKAGE or not symbols:
            continue
        entries = by_package.setdefault(package, {})
        for line in symbols.splitlines():
            parts = line.split(None, 3)
            if len(parts) >= 3:
                entries[(parts[1], parts[2])] = parts[0]
    for package, entries in by_package.items():
        types = {}
        for (kind, name), java_type in sorted(entries.items()):
            actual = final.get((kind, name))
            if java_type == "int[]":
                value = actual[1] if actual else "{ }"
            else:
                value = actual[1] if actual else "0"
            types.setdefault(kind, []).append("        public static %s %s = %s;" % (java_type, name, value))
        folder = os.path.join(gen_dir, *package.split("."))
        os.makedirs(folder, exist_ok=True)
        with open(os.path.join(folder, "R.java"), "w") as out:
            out.write("package %s;\n\npublic final class R {\n" % package)
            for kind, lines in types.items():
                out.write("    public static final class %s {\n%s\n    }\n" % (kind, "\n".join(lines)))
            out.write("}\n")


def main():
    project, target = sys.argv[1], sys.argv[2]
    unpack_classes(os.path.join(target, "aars"), os.path.join(target, "classes"))
    unpack_classes(os.path.join(target, "test-aars"), os.path.join(target, "test-classes"))

    aapt_dir = os.path.join(target, "aapt")
    gen_dir = os.path.join(target, "generated-sources", "aapt")
    shutil.rmtree(gen_dir, ignore_errors=True)
    os.makedirs(gen_dir)
    os.makedirs(aapt_dir, exist_ok=True)
    with open(os.path.join(project, "src", "main", "AndroidManifest.xml")) as handle:
        manifest = handle.read().replace("${applicationId}", PACKAGE)
    merged_manifest = os.path.join(aapt_dir, "AndroidManifest.xml")
    with open(merged_manifest, "w") as handle:
        handle.write(manifest)

    libraries = copy_aar_res(os.path.join(target, "aars"), os.path.join(target, "aar-res"))
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
               "-M", merged_manifest, "-S", os.path.join(project, "src", "main", "res")]
    for res_dir, _, _, _ in libraries:
        if res_dir:
            command += ["-S", res_dir]
    apk = os.path.join(aapt_dir, "resources.ap_")
    command += ["-I", FRAMEWORK, "-J", gen_dir, "--output-text-symbols", aapt_dir, "-F", apk]
    subprocess.run(command, check=True)

    write_library_r(libraries, read_symbols(os.path.join(aapt_dir, "R.txt")), gen_dir)

    config_dir = os.path.join(target, "classes", "com", "android", "tools")
    os.makedirs(config_dir, exist_ok=True)
    with open(os.path.join(config_dir, "test_config.properties"), "w") as handle:
        handle.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                     % (merged_manifest, apk, PACKAGE))


if __name__ == "__main__":
    main()
