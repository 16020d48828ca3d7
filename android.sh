#!/usr/bin/env bash
# Run by the build (generate-sources): unpacks the AARs that Maven copied to target/aar, links the
# resources with Debian's aapt into target/resources.ap_ (R for the app and the libraries), and
# writes the test_config.properties through which Robolectric reads that package.
set -e
top=$PWD t=$PWD/target
rm -rf "$t/aars" "$t/aar-classes" "$t/gen" "$t/r-classes"
mkdir -p "$t/aar-classes" "$t/gen" "$t/r-classes" "$t/test-classes/com/android/tools"
res=() pk=()
for a in "$t"/aar/*.aar; do
  d=$t/aars/$(basename "$a" .aar); mkdir -p "$d"; (cd "$d" && jar xf "$a")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$t/aar-classes" && jar xf "$j"); done
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); pk+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"); fi
done
aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${res[@]}" \
  -A "$top/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk -J "$t/gen" \
  -F "$t/resources.ap_" --extra-packages "$(IFS=:; echo "${pk[*]}")"
javac -nowarn -d "$t/r-classes" $(find "$t/gen" -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=galbetec.com.atmospherelullaby\n' \
  "$top/src/main/AndroidManifest.xml" "$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
