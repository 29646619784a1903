#!/usr/bin/env python3
"""Android build step for Maven (generate-sources): no Android Gradle plugin runs here.

For every AAR that Maven copied to target/aars it unzips classes.jar (and libs/*.jar) into
target/aar-classes, prepares its res/ for Debian's aapt (v1), links the app's resources and all
library resources into target/resources.ap_ (with the app's assets), and writes R.java for the app
package and for each library package, all with the values of the one linked table, and the
library's BuildConfig. It also compiles the compile-only stand-ins of stubs/compile into target/stub-classes.

usage: android_resources.py BASEDIR TARGETDIR
"""
import os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_PACKAGE = 'com.selveno.rfid'
LSTAR = 0x01010647  # android:lStar, unknown to Debian's framework-res, known to SDK 35

base, target = sys.argv[1], sys.argv[2]
aars = os.path.join(target, 'aars')
classes_dir = os.path.join(target, 'aar-classes')
res_root = os.path.join(target, 'aar-res')
gen = os.path.join(target, 'generated-sources', 'r')
for d in (classes_dir, res_root, gen):
    shutil.rmtree(d, ignore_errors=True)
    os.makedirs(d)


def locale_or_new(qualifiers):
    for q in qualifiers:
        if re.fullmatch(r'[a-z]{2,3}|r[A-Z]{2}|b\+.*', q) and q != 'car':
            return True
        m = re.fullmatch(r'v(\d+)', q)
        if m and int(m.group(1)) >= 30:
            return True
    return False


def edit_values(text, macros):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<macro name="[^"]+">.*?</macro>', '', text, flags=re.S)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                  r'<item type="dimen" name="\1" format="fraction">\2</item>', text)
    text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', text)
    text = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r'<attr \1', text)
    text = re.sub(r'<attr name="android:lStar"\s*/>', '', text)
    text = re.sub(r'<item name="android:lStar">[^<]*</item>', '', text)

    def dedupe(m):
        seen = set()

        def once(a):
            if a.group(1) in seen:
                return ''
            seen.add(a.group(1))
            return a.group(0)
        return re.sub(r'<attr name="([^"]+)"\s*/>', once, m.group(0))
    text = re.sub(r'<declare-styleable.*?</declare-styleable>', dedupe, text, flags=re.S)
    for name, value in macros.items():
        text = text.replace('@macro/' + name + '<', value + '<').replace('"@macro/' + name + '"', '"' + value + '"')
    return text


def extract(aar):
    name = os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        for jar in [n for n in names if n == 'classes.jar' or (n.startswith('libs/') and n.endswith('.jar'))]:
            tmp = os.path.join(target, 'tmp.jar')
            with open(tmp, 'wb') as f:
                f.write(z.read(jar))
            with zipfile.ZipFile(tmp) as j:
                j.extractall(classes_dir)
            os.remove(tmp)
        manifest = z.read('AndroidManifest.xml').decode()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        rtxt = z.read('R.txt').decode() if 'R.txt' in names else ''
        res_files = [n for n in names if n.startswith('res/') and not n.endswith('/')]
        if not res_files:
            return package, rtxt, None
        macros = {}
        for n in res_files:
            if n.startswith('res/values') and n.endswith('.xml'):
                for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', z.read(n).decode()):
                    macros[m.group(1)] = m.group(2)
        out = os.path.join(res_root, name, 'res')
        for n in res_files:
            folder = n.split('/')[1]
            if locale_or_new(folder.split('-')[1:]):
                continue
            data = z.read(n)
            if n.endswith('.xml'):
                text = data.decode()
                if folder.startswith('values'):
                    text = edit_values(text, macros)
                else:
                    text = text.replace('"@id/', '"@+id/')
                    text = re.sub(r'\s+android:lStar="[^"]*"', '', text)
                    for k, v in macros.items():
                        text = text.replace('"@macro/' + k + '"', '"' + v + '"')
                data = text.encode()
            path = os.path.join(out, *n.split('/')[1:])
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, 'wb') as f:
                f.write(data)
        return package, rtxt, out


libs = []
for aar in sorted(os.listdir(aars)):
    if aar.endswith('.aar'):
        libs.append(extract(os.path.join(aars, aar)))

# The app's res first, then the libraries, the largest symbol table first.
res_dirs = [os.path.join(base, 'src', 'main', 'res')]
res_dirs += [out for _, rtxt, out in sorted(libs, key=lambda l: -len(l[1])) if out]
cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-version-vectors',
       '-M', os.path.join(base, 'src', 'main', 'AndroidManifest.xml'),
       '-I', FRAMEWORK, '-F', os.path.join(target, 'resources.ap_'),
       '-J', os.path.join(target, 'aapt-r'), '--output-text-symbols', target]
assets = os.path.join(base, 'src', 'main', 'assets')
if os.path.isdir(assets):
    cmd += ['-A', assets]
for d in res_dirs:
    cmd += ['-S', d]
os.makedirs(os.path.join(target, 'aapt-r'), exist_ok=True)
subprocess.run(cmd, check=True)

# The linked table: (type, name) -> value text, styleables with their children.
table, styleables = {}, {}
for line in open(os.path.join(target, 'R.txt')):
    kind, typ, name, value = line.strip().split(' ', 3)
    table[(typ, name)] = value
    if kind == 'int[]':
        styleables[name] = [int(v, 16) for v in re.findall(r'0x[0-9a-fA-F]+', value)]


def put_lstar(styleable):
    """Adds android:lStar back into a styleable that aapt linked without it."""
    ids = styleables[styleable]
    children = {n: ids[int(v)] for (t, n), v in table.items()
                if t == 'styleable' and n.startswith(styleable + '_') and n not in styleables}
    children[styleable + '_android_lStar'] = LSTAR
    ordered = sorted(set(ids) | {LSTAR})
    styleables[styleable] = ordered
    table[('styleable', styleable)] = '{ ' + ', '.join('0x%08x' % i for i in ordered) + ' }'
    for n, i in children.items():
        table[('styleable', n)] = str(ordered.index(i))


for _, rtxt, _ in libs:
    for line in rtxt.splitlines():
        parts = line.split(' ')
        if len(parts) >= 3 and parts[1] == 'styleable' and parts[2].endswith('_android_lStar'):
            owner = parts[2][:-len('_android_lStar')]
            if owner in styleables and ('styleable', parts[2]) not in table:
                put_lstar(owner)


def write_r(package, entries):
    by_type = {}
    for kind, typ, name in entries:
        if (typ, name) in table:
            by_type.setdefault(typ, []).append((kind, name, table[(typ, name)]))
    folder = os.path.join(gen, *package.split('.'))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, 'R.java'), 'w') as f:
        f.write('/* Written by build/android_resources.py from the linked resource table. */\n')
        f.write('package %s;\n\npublic final class R {\n' % package)
        for typ in sorted(by_type):
            f.write('  public static final class %s {\n' % typ)
            for kind, name, value in by_type[typ]:
                if kind == 'int[]':
                    f.write('    public static final int[] %s = %s;\n' % (name, value))
                else:
                    f.write('    public static final int %s = %s;\n' % (name, value))
            f.write('  }\n')
        f.write('}\n')


write_r(APP_PACKAGE, [('int[]' if t == 'styleable' and n in styleables else 'int', t, n) for t, n in table])
done = {APP_PACKAGE}
for package, rtxt, _ in libs:
    if package in done or not rtxt:
        continue
    done.add(package)
    entries = []
    for line in rtxt.splitlines():
        parts = line.split(' ')
        if len(parts) >= 3:
            entries.append((parts[0], parts[1], parts[2]))
    write_r(package, entries)

# BuildConfig of the library module, as the Android build would write it for a release build.
folder = os.path.join(gen, 'com', 'selveno', 'rfid', 'library')
os.makedirs(folder, exist_ok=True)
with open(os.path.join(folder, 'BuildConfig.java'), 'w') as f:
    f.write('package com.selveno.rfid.library;\n\npublic final class BuildConfig {\n'
            '  public static final boolean DEBUG = false;\n}\n')

# Compile-only stand-ins of the handheld ROM's API (never on the runtime class path).
stub_src = os.path.join(base, 'stubs', 'compile')
stub_out = os.path.join(target, 'stub-classes')
shutil.rmtree(stub_out, ignore_errors=True)
os.makedirs(stub_out)
sources = [os.path.join(r, f) for r, _, fs in os.walk(stub_src) for f in fs if f.endswith('.java')]
if sources:
    subprocess.run(['javac', '-nowarn', '-d', stub_out] + sources, check=True)
