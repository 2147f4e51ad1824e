#!/bin/bash
# Compiles res/ with the AARs' resources through Debian's aapt: R classes for the libraries go to
# target/generated-sources/r (the app's own R.java is kept in src), the resource table to
# target/resources.ap_ for Robolectric, and each AAR (copied to target/aar by Maven) is unpacked, its classes.jar is unpacked into target/classes.
set -e
cd "$(dirname "$0")"
mkdir -p target/classes target/generated-sources/r
res=() pkgs=()
for file in target/aar/*.aar; do
  aar=${file%.aar}
  if [ ! -d "$aar" ]; then
    unzip -qo "$file" -d "$aar"
    # Debian's aapt reads neither <id> tags nor a format given again for android: attributes.
    [ -d "$aar/res/values" ] && sed -i -e 's/<id name=/<item type="id" name=/' \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/' "$aar"/res/values/values.xml
  fi
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d target/classes -x 'META-INF/*' 2>/dev/null
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    res+=(-S "$aar/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]:1}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  --custom-package "${pkgs[0]}" ${extra:+--extra-packages "$extra"} -F target/resources.ap_
