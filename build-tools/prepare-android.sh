#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase initialize) after the AARs are copied to target/aars:
# unpacks each AAR's classes onto the class path (target/classes), compiles the resources with
# Debian's aapt into R.java and target/resources.ap_, writes Robolectric's test_config.properties
# and builds the small JNI library that MyApplication loads.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target="$base/target"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/aar" "$target/generated-sources/r" "$target/test-classes/com/android/tools" "$target/native"
rm -rf "$target/filtered-src"

packages=()
resdirs=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name"
  if [ ! -f "$dir/.unpacked" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    if [ -d "$dir/res" ]; then
      # Debian's aapt reads neither <id name=".."/> nor a format on android: attributes.
      { grep -rlE '<id name=|name="android:translation[XYZ]"' "$dir/res" || true; } | while read -r f; do
        sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g;
                   s#<attr format="[^"]*" name="(android:translation[XYZ])"\s*/>#<attr name="\1"/>#g' "$f"
      done
    fi
    touch "$dir/.unpacked"
  fi
  if [ ! -f "$target/classes/.aar-$name" ]; then
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ ! -f "$jar" ] || (cd "$target/classes" && jar xf "$jar" && rm -rf META-INF/MANIFEST.MF)
    done
    touch "$target/classes/.aar-$name"
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    resdirs+=(-S "$dir/res")
    packages+=("$pkg")
  fi
done

# The Lokalise stand-in (stubs/) serves the app's own strings, so its R is the app's R.
packages+=(com.lokalise.sdk)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resdirs[@]}" \
  -I "$framework" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

app_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$base/src/main/AndroidManifest.xml" | head -n 1)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=$app_package
PROPS

java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
if [ "$base/build-tools/my_lib.c" -nt "$target/native/libmy_lib.so" ]; then
  gcc -shared -fPIC -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$target/native/libmy_lib.so" "$base/build-tools/my_lib.c"
fi
