#!/usr/bin/env bash
# Runs in Maven's generate-sources phase (pom.xml, exec-maven-plugin) after the AARs are copied into target/aar-files:
#  1. copies the sources that are in the build (src/main/java less build/excluded-sources.txt, and the stand-ins in
#     stubs/) to target/included-sources;
#  2. puts each AAR's classes (classes.jar and libs/*.jar) into target/classes, where javac, kotlinc and the tests see them;
#  3. links the project's resources with each AAR's against Debian's framework-res.apk with aapt, writing R.java for
#     every package and the resource apk;
#  4. writes com/android/tools/test_config.properties so that Robolectric finds that apk, the manifest and the assets.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target="$base/target"
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt is missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework is missing: apt-get install android-framework-res" >&2; exit 1; }

# 1. sources in the build
rm -rf "$target/included-sources"
mkdir -p "$target/included-sources"
(cd "$base/src/main/java" && find . -type f \( -name '*.kt' -o -name '*.java' \) | sed 's|^\./||' | sort) > "$target/all-sources.txt"
grep -v '^\s*#' "$base/build/excluded-sources.txt" 2>/dev/null | sed '/^\s*$/d' > "$target/excluded.txt" || true
grep -vxFf "$target/excluded.txt" "$target/all-sources.txt" > "$target/included.txt" || true
(cd "$base/src/main/java" && while read -r f; do mkdir -p "$target/included-sources/$(dirname "$f")"; cp "$f" "$target/included-sources/$f"; done < "$target/included.txt")
# the stand-ins for outside code (stubs/<name>/ holds a source tree of its own)
for stub in "$base"/stubs/*/; do
  if [ -n "$(find "$stub" -name '*.kt' -o -name '*.java' | head -n1)" ]; then
    (cd "$stub" && find . \( -name '*.kt' -o -name '*.java' \) -exec cp --parents {} "$target/included-sources/" \;)
  fi
done

# 2. the AARs' classes
mkdir -p "$target/classes" "$target/aars"
for file in "$target"/aar-files/*.aar; do
  dir="$target/aars/$(basename "$file" .aar)"
  if [ ! -d "$dir" ] || [ "$file" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$file" -d "$dir"
  fi
done
for aar in "$target"/aars/*/; do
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
  done
done

# 3. resources: Debian's aapt (API 29) refuses <id name="x"/> and android:lStar, so it links fixed copies
rm -rf "$target/aar-res" "$target/generated-sources/r"
mkdir -p "$target/aar-res" "$target/generated-sources/r"
res_args=(-S "$base/src/main/res")
packages=()
for aar in "$target"/aars/*/; do
  name=$(basename "$aar")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n1)
  [ -n "$pkg" ] && packages+=("$pkg")
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    cp -r "$aar/res" "$target/aar-res/$name"
    find "$target/aar-res/$name" -name '*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
      -e 's|<id name="\([^"]*\)"\s*>\s*</id>|<item type="id" name="\1"/>|g' \
      -e 's|\s*android:lStar="[^"]*"||g' \
      -e '/<attr name="android:lStar"\s*\/>/d' \
      -e '/<item name="android:lStar">.*<\/item>/d' {} +
    res_args+=(-S "$target/aar-res/$name")
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
mkdir -p "$base/src/main/assets"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" -A "$base/src/main/assets" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$extra"

# 4. Robolectric's view of the resources
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=tech.pritafen.eitri.eitri_android
PROPS
