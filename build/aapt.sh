#!/usr/bin/env bash
# Called by the pom (generate-sources): unpacks the AARs that Maven copied, puts their classes on the
# class path, and packages the app's resources and assets with the libraries' through Debian's aapt.
# The given R.java stays the source of ids: a first pass lists what the table holds, build/public.py
# pins every resource of R.java to its value (the libraries' others after them), a second pass packages.
# Usage: aapt.sh AARS_DIR BUILD_DIR
set -euo pipefail
aars=$1 out=$2
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r" "$out/res-pins/values"

unzip_to() { python3 -c 'import sys, zipfile; zipfile.ZipFile(sys.argv[1]).extractall(sys.argv[2])' "$1" "$2"; }

packages=() resdirs=()
rm -rf "$out/assets"; mkdir -p "$out/assets"
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir"; unzip_to "$aar" "$dir"; touch "$dir"
        case $(basename "$dir") in
            androidx.test.*) dest=$out/test-classes ;;
            *) dest=$out/classes ;;
        esac
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip_to "$jar" "$dest"
        done
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then resdirs+=(-S "$dir/res"); fi
    if [ -d "$dir/assets" ]; then cp -r "$dir/assets/." "$out/assets/"; fi
done
# the app's assets win over the libraries'
if [ -d "$root/src/main/assets" ]; then cp -r "$root/src/main/assets/." "$out/assets/"; fi

extra=$(IFS=:; echo "${packages[*]}")
package() {
    aapt package -f --auto-add-overlay --no-crunch -M "$root/src/main/AndroidManifest.xml" \
        -S "$out/res-pins" -S "$root/src/main/res" "${resdirs[@]}" -A "$out/assets" \
        -I "$framework" -F "$out/resources.ap_" "$@"
}
# pass 1: what the table holds
echo '<resources/>' > "$out/res-pins/values/public.xml"
package
aapt dump resources "$out/resources.ap_" > "$out/resources.txt"
python3 "$root/build/public.py" "$root/src/main/java/com/zaldetra/joiplayer/R.java" "$out/resources.txt" \
    "$aars"/*/R.txt > "$out/res-pins/values/public.xml"
# pass 2: the pinned table and the libraries' R classes
rm -rf "$out/generated-sources/r"; mkdir -p "$out/generated-sources/r"
package -m -J "$out/generated-sources/r" --extra-packages "$extra"
rm -f "$out/generated-sources/r/com/zaldetra/joiplayer/R.java"
python3 "$root/build/retype.py" "$out/resources.ap_" "$out/generated-sources/r"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$out/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$out/assets
android_custom_package=com.zaldetra.joiplayer
EOF
