#!/bin/bash
# Puts the AAR dependencies (copied to target/aar by maven-dependency-plugin) on the class path by
# unpacking their classes into target/classes, and links the app's and the libraries' resources
# with Debian's aapt into R.java sources and the resource apk that Robolectric loads.
set -euo pipefail
target=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar-unpacked" "$target/generated-sources/r"
mkdir -p "$target/aar-unpacked" "$target/generated-sources/r" "$target/classes"
packages=()
resources=()
for aar in "$target"/aar/*.aar; do
  dir="$target/aar-unpacked/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
  done
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  if [ -d "$dir/res" ]; then
    # aapt 1 rejects the shorthand <id name=".."/>, and API 29's framework has no android:lStar.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' -e '/name="android:lStar"/d' {} +
    resources+=(-S "$dir/res")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" \
  -I "$framework" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$target/generated-sources/r" -F "$target/app.ap_"
# core reads android:lStar at the index of its own lStar attribute.
sed -i 's|\(public static final int ColorStateListItem_lStar = \([0-9]*\);\)|\1 public static final int ColorStateListItem_android_lStar = \2;|' \
  "$target/generated-sources/r/androidx/core/R.java"
