#!/usr/bin/env bash
# Unpacks the support library AARs that Maven copied to target/aars and makes R with aapt.
# Classes go to target/classes (androidx.test monitor, which Robolectric needs, to target/test-libs,
# which surefire adds to the test classpath); aapt packs the resources, assets and manifest into
# target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/aar
gen=target/generated-sources/r
rm -rf "$out" "$gen"
mkdir -p "$out" "$gen" target/classes target/test-libs
res_args=()
packages=()
for aar in target/aars/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$out/$name"
  dest=target/classes
  case "$name" in monitor-*|espresso-*) dest=target/test-libs ;; esac
  [ -f "$out/$name/classes.jar" ] && unzip -q -o "$out/$name/classes.jar" -d "$dest"
  if [ -d "$out/$name/res" ] && [ -n "$(ls -A "$out/$name/res")" ]; then
    res_args+=(-S "$out/$name/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/$name/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$gen" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_ \
  --extra-packages "$extra"
