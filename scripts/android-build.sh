#!/usr/bin/env bash
# The build steps that Maven has no plugin for, run by the pom at generate-sources:
# the AARs' classes (main ones into target/classes, test ones into target/test-classes),
# R and the resources apk from Debian's aapt, Robolectric's test_config.properties,
# and the native engine's stand-in (stubs/native-lib) built with cmake for this JVM.
set -euo pipefail
java_home=$1
root=$(cd "$(dirname "$0")/.." && pwd)
t=$root/target
rm -rf "$t/aar-x" "$t/r"
mkdir -p "$t/aar-x" "$t/r" "$t/classes" "$t/test-classes/com/android/tools"

res=()
pkgs=ca.belronor.base:ca.belronor.billinggms:ca.belronor.gpsgms
for aar in "$t"/aar/*.aar "$t"/aar-test/*.aar; do
  name=$(basename "$aar" .aar)
  out=$t/classes
  if [[ $aar == "$t/aar-test/"* ]]; then
    [ -f "$t/aar/$name.aar" ] && continue
    out=$t/test-classes
  fi
  d=$t/aar-x/$name
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  if [ "$out" = "$t/classes" ] && [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  fi
done

aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$root/src/main/res" "${res[@]}" \
  -J "$t/r" -F "$t/resources.apk" --extra-packages "$pkgs"
"$java_home/bin/javac" -nowarn -d "$t/classes" $(find "$t/r" -name R.java)

cat > "$t/test-classes/com/android/tools/test_config.properties" <<CONFIG
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.apk
android_custom_package=ca.belronor.locateme
CONFIG

cmake -S "$root/stubs/native-lib" -B "$t/native-build" -DJAVA_HOME="$java_home" \
  -DCMAKE_LIBRARY_OUTPUT_DIRECTORY="$t/native" > /dev/null
cmake --build "$t/native-build" > /dev/null
