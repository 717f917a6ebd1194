#!/usr/bin/env python3
"""Packages src/main/res, stubs/res, the manifest and the assets into target/aura.ap_ with Debian's
aapt, the resource APK that Robolectric loads (see com/android/tools/test_config.properties).

R.java gives anim the type id 0x01, and aapt 1 insists that type 0x01 is attr. So anim is pinned
to the free type id 0x14 in public.xml while aapt runs, and the table is then renumbered so that
anim is 0x01 again, as R.java says. Debian's framework-res predates dataExtractionRules, so aapt
reads a copy of the manifest without it; Robolectric reads the real manifest.
"""
import os, re, struct, subprocess, sys, tempfile, zipfile

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
TEMP_TYPE, ANIM_TYPE = 0x14, 0x01


def renumber(table):
    data = bytearray(table)
    header_size = struct.unpack_from('<H', data, 2)[0]
    offset = header_size
    while offset < len(data):
        kind, head, size = struct.unpack_from('<HHI', data, offset)
        if kind == 0x0200:  # package
            type_strings = struct.unpack_from('<I', data, offset + 268)[0]
            pool = offset + type_strings
            pool_head = struct.unpack_from('<H', data, pool + 2)[0]
            index = pool + pool_head
            first, moved = struct.unpack_from('<II', data, index), struct.unpack_from('<I', data, index + 4 * (TEMP_TYPE - 1))[0]
            struct.pack_into('<I', data, index, moved)
            struct.pack_into('<I', data, index + 4 * (TEMP_TYPE - 1), first[0])
            child = offset + head
            while child < offset + size:
                child_kind, _, child_size = struct.unpack_from('<HHI', data, child)
                # The two types trade ids; aapt's attr type holds no entries here.
                if child_kind in (0x0201, 0x0202) and data[child + 8] in (TEMP_TYPE, ANIM_TYPE):
                    data[child + 8] = ANIM_TYPE + TEMP_TYPE - data[child + 8]
                child += child_size
        offset += size
    # References to anim resources inside the table (Res_value: size 8, res0 0, TYPE_REFERENCE).
    pattern = re.compile(rb'\x08\x00\x00\x01(..)' + bytes([TEMP_TYPE, 0x7f]), re.S)
    return pattern.sub(lambda m: b'\x08\x00\x00\x01' + m.group(1) + bytes([ANIM_TYPE, 0x7f]), bytes(data))


def main(root, output):
    with tempfile.TemporaryDirectory() as work:
        res = os.path.join(work, 'res')
        subprocess.run(['cp', '-r', os.path.join(root, 'src/main/res'), res], check=True)
        public = os.path.join(res, 'values/public.xml')
        text = open(public, encoding='utf-8').read().replace('type="anim" name="aura_sheet_enter" id="0x7f01', 'type="anim" name="aura_sheet_enter" id="0x7f14').replace('type="anim" name="aura_sheet_exit" id="0x7f01', 'type="anim" name="aura_sheet_exit" id="0x7f14')
        open(public, 'w', encoding='utf-8').write(text)
        manifest = os.path.join(work, 'AndroidManifest.xml')
        source = open(os.path.join(root, 'src/main/AndroidManifest.xml'), encoding='utf-8').read()
        open(manifest, 'w', encoding='utf-8').write(re.sub(r'\s*android:dataExtractionRules="[^"]*"', '', source))
        packaged = os.path.join(work, 'aura.ap_')
        subprocess.run(['aapt', 'package', '-f', '-M', manifest, '-S', os.path.join(root, 'stubs/res'),
                        '-S', res, '--auto-add-overlay', '-A', os.path.join(root, 'src/main/assets'),
                        '-I', FRAMEWORK, '-F', packaged], check=True)
        os.makedirs(os.path.dirname(output), exist_ok=True)
        with zipfile.ZipFile(packaged) as source_zip, zipfile.ZipFile(output, 'w') as target_zip:
            for item in source_zip.infolist():
                content = source_zip.read(item.filename)
                if item.filename == 'resources.arsc':
                    content = renumber(content)
                target_zip.writestr(item, content, compress_type=item.compress_type)


if __name__ == '__main__':
    main(sys.argv[1], sys.argv[2])
