#!/bin/bash
# Build step run by Maven (exec-maven-plugin, generate-sources): unpacks the AARs that
# maven-dependency-plugin copied into target/aar/{main,test}, puts their classes on the class path,
# runs Debian's aapt for R (the app's and each library's) and tells Robolectric where the app is.
set -e
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aar/x" "$t/r"
mkdir -p "$t/aar/x" "$t/r" "$t/classes" "$t/test-classes/com/android/tools"
res=() packages=()
# aar/test holds every AAR; those also in aar/main go to target/classes, the rest to test-classes.
for aar in "$t"/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  d=$t/aar/x/$name
  out=$t/test-classes; [ -f "$t/aar/main/$name.aar" ] && out=$t/classes
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$package" ] && packages+=("$package")
  if [ -d "$d/res" ]; then
    # aapt v1 knows neither <id name=".."/> nor android:lStar (newer than API 29).
    find "$d/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's/ android:lStar="[^"]*"//g' -e '/<attr name="android:lStar"\s*\/>/d' {} +
    res+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/r" \
  --extra-packages "$(printf "%s\n" "${packages[@]}" | sort -u | paste -sd:)" -F "$t/resources.ap_"
javac -nowarn -encoding UTF-8 -d "$t/classes" $(find "$t/r" -name R.java)
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.pribetro
PROPS
