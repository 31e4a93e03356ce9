#!/usr/bin/env bash
# Android steps that Maven has no plugin for here: puts each AAR's classes on the class path (unpacked
# into target/classes), links all resources with Debian's aapt2 into target/resources.ap_ (R classes
# of the libraries into target/generated-sources/aapt), and tells Robolectric where they are.
# Usage: build/android-prepare.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
aars=$target/aar
gen=$target/generated-sources/aapt
mkdir -p "$aars" "$target/classes" "$target/aapt" "$target/test-classes/com/android/tools"
rm -rf "$gen" && mkdir -p "$gen"

packages=()
flats=()
IFS=: read -r -a list < "$target/aar-list.txt" || true
for aar in "${list[@]}"; do
    name=$(basename "$aar" .aar)
    dir=$aars/$name
    if [ ! -f "$dir/.done" ]; then
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
        done
        rm -f "$target/classes/META-INF/MANIFEST.MF"
        if [ -d "$dir/res" ]; then
            # framework-res.apk is API 29: drop newer qualifiers, Material's <macro>s and lStar.
            find "$dir/res" -maxdepth 1 -type d -regextype egrep -regex '.*-v(3[0-9]|[4-9][0-9])' -exec rm -rf {} +
            python3 - "$dir/res" <<'PY'
import glob, re, sys
res = sys.argv[1]
macros = {}
for f in glob.glob(res + "/values*/*.xml"):
    text = open(f, encoding="utf-8").read()
    for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', text):
        macros[m.group(1)] = m.group(2).strip()
for f in glob.glob(res + "/*/*.xml"):
    text = open(f, encoding="utf-8").read()
    new = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
    for _ in range(5):
        new = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], new)
    new = re.sub(r'\s*android:lStar="[^"]*"', "", new)
    new = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", new)
    if new != text:
        open(f, "w", encoding="utf-8").write(new)
PY
            if [ -n "$(ls -A "$dir/res")" ]; then
                aapt2 compile --dir "$dir/res" -o "$dir/res.zip"
            fi
        fi
        touch "$dir/.done"
    fi
    [ -f "$dir/res.zip" ] && flats+=(-R "$dir/res.zip")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

aapt2 compile --dir src/main/res -o "$target/aapt/app.zip"
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -o "$target/resources.ap_" -I "$framework" --manifest src/main/AndroidManifest.xml \
    --auto-add-overlay "${flats[@]}" -R "$target/aapt/app.zip" "${assets[@]}" \
    --java "$gen" --extra-packages "$extra"
# The committed R.java pins the app's ids (res/values/public.xml) and is the one compiled.
rm -f "$gen/com/welrador/forknewbeta/R.java"
# androidx.core reads ColorStateListItem_android_lStar, which the API 29 framework lacks.
for r in $(grep -rl 'ColorStateListItem_lStar' "$gen"); do
    idx=$(sed -n 's/.*int ColorStateListItem_lStar=\([0-9]*\);.*/\1/p' "$r" | head -n 1)
    grep -q 'ColorStateListItem_android_lStar' "$r" ||
        sed -i "s/\(public static final int ColorStateListItem_lStar=$idx;\)/\1\n    public static final int ColorStateListItem_android_lStar=$idx;/" "$r"
done

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(realpath "$target/resources.ap_")
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
android_custom_package=com.welrador.forknewbeta
PROPS
