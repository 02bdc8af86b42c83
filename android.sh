#!/usr/bin/env bash
# Run by Maven (generate-sources): does the Android build's part with Debian's tools.
# Unpacks each aar's classes (test aars into test-classes), makes R and the resource table with aapt,
# the Java of the AIDL interfaces with aidl, and points Robolectric at the manifest and that table.
set -euo pipefail
t=target
rm -rf $t/aar $t/generated-sources/r $t/generated-sources/aidl
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/generated-sources/aidl
res=() packages=()
for aar in $t/aars/*/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  out=$t/classes
  [[ $aar == $t/aars/test/* ]] && out=$t/test-classes
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $out
  done
  [[ $aar == $t/aars/test/* ]] && continue
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"/AndroidManifest.xml)")
  if [ -d "$d"/res ]; then
    # Debian's aapt (API 29) rejects <id name="x"/>
    find "$d"/res -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d"/res)
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/res.ap_ \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
for aidl in $(find src/main/aidl -name '*.aidl'); do
  aidl --lang=java -I src/main/aidl -o $t/generated-sources/aidl "$aidl"
done
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/res.ap_
android_custom_package=com.mimelio.lab
EOF
