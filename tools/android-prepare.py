#!/usr/bin/env python3
"""Build step the pom calls in generate-sources (see BUILD-NOTES in the README).

Maven puts no AAR on a class path and Debian's aapt (API 29) can't read every library resource, so:
1. each AAR's classes.jar and libs/*.jar are unpacked into <build>/classes (test-only AARs into
   <build>/test-classes);
2. the app's res and every AAR's res go through one aapt run, which writes R for the app and, with
   --extra-packages, for each library package, plus <build>/aapt/resources.ap_ for Robolectric;
3. the R sources are compiled into <build>/classes.
Usage: android-prepare.py BUILD_DIR
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
ANDROID_NS = '{http://schemas.android.com/apk/res/android}'


def unpack_classes(aar, out_dir):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
                jar_path = os.path.join(out_dir, '..', os.path.basename(aar) + '-' + name.replace('/', '_'))
                with open(jar_path, 'wb') as f:
                    f.write(z.read(name))
                with zipfile.ZipFile(jar_path) as jar:
                    for entry in jar.namelist():
                        if not entry.endswith('/') and not entry.startswith('META-INF/versions/'):
                            jar.extract(entry, out_dir)
                os.remove(jar_path)


def framework_attrs():
    dump = subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r'android:attr/([A-Za-z0-9_]+)', dump))


def fix_values(text, known):
    # aapt v1 rejects <id name="..."/> in values files.
    text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)

    def styleable_attr(m):
        name = m.group(1)
        if name in known:
            return m.group(0)
        return '<attr name="android_%s" format="reference|string|integer|color|boolean|float|dimension"/>' % name
    text = re.sub(r'<attr\s+name="android:([A-Za-z0-9_]+)"\s*/>', styleable_attr, text)
    text = re.sub(r'<item\s+name="android:([A-Za-z0-9_]+)"[^>]*>[^<]*</item>',
                  lambda m: m.group(0) if m.group(1) in known else '', text)
    return text


def fix_xml_attrs(text, known):
    return re.sub(r'\s+android:([A-Za-z0-9_]+)="[^"]*"',
                  lambda m: m.group(0) if m.group(1) in known else '', text)


def unpack_res(aar, res_root, known):
    """Returns (res dir or None, package or None, has R entries)."""
    target = os.path.join(res_root, os.path.basename(aar)[:-4])
    package, has_r, has_res = None, False, False
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        if 'AndroidManifest.xml' in names:
            m = re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode('utf-8'))
            package = m.group(1) if m else None
        if 'R.txt' in names:
            has_r = bool(z.read('R.txt').strip())
        for name in names:
            if not name.startswith('res/') or name.endswith('/'):
                continue
            has_res = True
            path = os.path.join(target, name)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            data = z.read(name)
            if name.endswith('.xml'):
                text = data.decode('utf-8')
                text = fix_values(text, known) if '/values' in name else fix_xml_attrs(text, known)
                data = text.encode('utf-8')
            with open(path, 'wb') as f:
                f.write(data)
    return (os.path.join(target, 'res') if has_res else None), package, has_r


def main():
    build = os.path.abspath(sys.argv[1])
    base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
    classes = os.path.join(build, 'classes')
    test_classes = os.path.join(build, 'test-classes')
    aars_main = sorted(os.path.join(build, 'aars/main', f) for f in os.listdir(os.path.join(build, 'aars/main')))
    test_dir = os.path.join(build, 'aars/test')
    aars_test = sorted(os.path.join(test_dir, f) for f in os.listdir(test_dir)) if os.path.isdir(test_dir) else []

    stamp = os.path.join(build, 'aars/.unpacked')
    if not os.path.exists(stamp):
        os.makedirs(classes, exist_ok=True)
        os.makedirs(test_classes, exist_ok=True)
        for aar in aars_main:
            unpack_classes(aar, classes)
        for aar in aars_test:
            unpack_classes(aar, test_classes)
        known = framework_attrs()
        res_root = os.path.join(build, 'aar-res')
        shutil.rmtree(res_root, ignore_errors=True)
        res_dirs, packages = [], []
        for aar in aars_main:
            res, package, has_r = unpack_res(aar, res_root, known)
            if res:
                res_dirs.append(res)
            if package and has_r and package != 'com.meldelia.app' and package not in packages:
                packages.append(package)
        with open(stamp, 'w') as f:
            f.write('\n'.join(['\t'.join(res_dirs), ':'.join(packages)]))
    with open(stamp) as f:
        res_line, packages = f.read().split('\n')
    res_dirs = [d for d in res_line.split('\t') if d]

    gen = os.path.join(build, 'aapt/gen')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
               '-M', os.path.join(base, 'src/main/AndroidManifest.xml'),
               '-S', os.path.join(base, 'src/main/res')]
    for d in res_dirs:
        command += ['-S', d]
    assets = os.path.join(base, 'src/main/assets')
    if os.path.isdir(assets):
        command += ['-A', assets]
    command += ['-I', FRAMEWORK, '-J', gen, '-F', os.path.join(build, 'aapt/resources.ap_')]
    if packages:
        command += ['--extra-packages', packages]
    subprocess.run(command, check=True)
    sources = [os.path.join(d, f) for d, _, fs in os.walk(gen) for f in fs if f.endswith('.java')]
    subprocess.run(['javac', '-nowarn', '-encoding', 'UTF-8', '-d', classes] + sources, check=True)


if __name__ == '__main__':
    main()
