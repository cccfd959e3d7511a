#!/usr/bin/env bash
# Build step run by Maven in generate-sources (Maven cannot unpack AARs itself).
# Unpacks each AAR that maven-dependency-plugin listed: its classes go to target/classes
# (test-only AARs to target/test-classes), and Debian's aapt v1 runs once over the app's and the
# libraries' resources, writing R sources to target/generated-sources/r and target/resources.apk
# (manifest, resources, assets), which Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
main=":$(cat $t/aars-main.txt):"
mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r
res=()
packages=()
for aar in $(tr ':' ' ' < $t/aars-test.txt); do
  dir=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  out=$t/test-classes
  case "$main" in *":$aar:"*) out=$t/classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
  done
  if [ "$out" = $t/classes ]; then
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    # androidx.cardview keeps the project's own R (src/main/java/androidx/cardview/R.java).
    if [ "$package" != androidx.cardview ]; then packages+=("$package"); fi
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.apk --auto-add-overlay \
  -S src/main/res "${res[@]}" -A src/main/assets --extra-packages "$extra"
