#!/bin/bash
# Android build step that Maven has no plugin for (run by exec-maven-plugin at generate-sources):
# puts the classes of every AAR that Maven copied to target/aars on the class path (target/classes),
# and compiles the resources of the app and of those AARs with Debian's aapt into R classes
# (target/generated-sources/r) and the resource package Robolectric reads (target/resources.ap_).
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
stamp=$T/aars.stamp
if [ "$(cat $stamp 2>/dev/null)" = "$(ls $T/aars)" ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml -newer "$stamp" -print -quit)" ]; then
  exit 0
fi
rm -rf $T/aar-res $T/generated-sources/r
mkdir -p $T/classes $T/aar-res $T/generated-sources/r
res_args=()
packages=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  work=$T/aar-res/$name
  mkdir -p "$work"
  unzip -qo "$aar" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$work" 2>/dev/null || true
  for jar in "$work"/classes.jar "$work"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qo "$jar" -d $T/classes
    # each library keeps its own Kotlin module file, so none overwrites another
    for module in $T/classes/META-INF/*.kotlin_module; do
      case "$module" in */aar-*) ;; *) mv "$module" "$T/classes/META-INF/aar-${name}-$(basename "$module")" ;; esac
    done
  done
  rm -rf "$work"/classes.jar "$work"/libs
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/AndroidManifest.xml" | head -1)
  # androidx.lifecycle.process.R is committed in src/main/java
  if [ -n "$package" ] && [ "$package" != androidx.lifecycle.process ]; then
    packages+=("$package")
  fi
  if [ -d "$work/res" ]; then
    # aapt 1 does not read <id name="x"/> in values files
    find "$work/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\([^>]*\)\/>/<item type="id" name="\1"\2\/>/g' {} +
    res_args+=(-S "$work/res")
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --min-sdk-version 21 \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I $FRAMEWORK -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages "$extra"
ls $T/aars > "$stamp"
