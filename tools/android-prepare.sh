#!/usr/bin/env bash
# Run by the build (generate-sources): puts each AAR's classes.jar on the class path (androidx.test's
# on the test one), makes R and the resource apk with Debian's aapt, and tells Robolectric where
# the manifest and the resource apk are.  Usage: android-prepare.sh FRAMEWORK_RES_APK
set -eu
framework_res=$1
t=target
mkdir -p $t/aar-x $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
for f in $t/aar/*.aar; do
  n=$(basename "$f" .aar); d=$t/aar-x/$n
  rm -rf "$d"; unzip -q -o "$f" -d "$d"
  case $n in monitor-*|espresso-*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d "$out"; fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res \
  -S $t/aar-x/play-services-base-*/res -S $t/aar-x/play-services-basement-*/res \
  -I "$framework_res" -J $t/generated-sources/r -F $t/resources.ap_ \
  --extra-packages com.google.android.gms.base:com.google.android.gms.common
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.galritix.usbdetect\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
