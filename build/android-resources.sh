#!/usr/bin/env bash
# Android build steps that Maven has no plugin for:
# 1. puts the classes of every unpacked AAR (target/aar/...) on the class path
#    (main AARs into target/classes, test-only AARs into target/test-classes);
# 2. links the app's and the libraries' resources with Debian's aapt into target/resources.ap_
#    and writes R.java for the app and each library package (--extra-packages), so the ids
#    in the code match the resources apk that Robolectric loads;
# 3. writes com/android/tools/test_config.properties, which tells Robolectric where they are.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=${1:-$base/target}
framework=/usr/share/android-framework-res/framework-res.apk

extract() { # unpack an AAR, then its classes (and bundled libs) into a class folder, once
    local file=$1 out=$2 aar=${1%.aar}
    mkdir -p "$out"
    [ -e "$aar/.extracted" ] && return 0
    mkdir -p "$aar" && (cd "$aar" && jar xf "$file")
    for jar in "$aar/classes.jar" "$aar"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$out" && jar xf "$jar")
    done
    rm -f "$out/META-INF/MANIFEST.MF"
    touch "$aar/.extracted"
}

packages=()
resdirs=()
for file in "$target"/aar/main/*.aar; do
    aar=${file%.aar}
    extract "$file" "$target/classes"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages+=("$pkg")
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        # aapt knows API 29's framework attributes only: leave out newer resource folders
        # and the lines that name a newer attribute.
        copy="$target/res/$(basename "$aar")"
        rm -rf "$copy" && mkdir -p "$copy"
        for dir in "$aar"/res/*/; do
            name=$(basename "$dir")
            [[ $name =~ -v(3[0-9]) ]] && continue
            cp -r "$dir" "$copy/$name"
        done
        { grep -rlE 'android:lStar' "$copy" || true; } | xargs -r sed -i -E '/android:lStar/d'
        # aapt 1 reads ids declared as <item type="id">, not as <id>.
        { grep -rlE '<id name=' "$copy" || true; } | xargs -r sed -i -E 's/<id name=("[^"]*")\s*\/>/<item type="id" name=\1\/>/g'
        resdirs+=(-S "$copy")
    fi
done
for file in "$target"/aar/test/*.aar; do
    [ -f "$target/aar/main/$(basename "$file")" ] || extract "$file" "$target/test-classes"
done

mkdir -p "$target/generated-sources/r" "$target/assets"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx 'com.mirolin.shortdrama' | paste -sd: -)
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${resdirs[@]}" \
    -I "$framework" \
    -J "$target/generated-sources/r" \
    --extra-packages "$extra" \
    -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.mirolin.shortdrama
PROPS
