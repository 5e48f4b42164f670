#!/usr/bin/env bash
# Run by Maven before compiling (exec-maven-plugin). Maven puts no AAR on a class path, so this unzips
# the classes of the AARs and jars that dependency:copy left in target/libs into target/classes, then
# links the app's, Capacitor's and the AARs' resources with Debian's aapt into the resource APK that
# Robolectric loads through com/android/tools/test_config.properties.
set -euo pipefail
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/aar target/generated-sources/r
mkdir -p target/aar target/generated-sources/r target/classes/com/android/tools
res=() pkgs=com.getcapacitor.android
for f in target/libs/*; do
  n=$(basename "${f%.*}")
  if [[ $f == *.aar ]]; then
    unzip -qqo "$f" -d target/aar/$n
    unzip -qqo target/aar/$n/classes.jar -d target/classes
    [ -f target/aar/$n/res/values/values.xml ] || continue
    # aapt takes ids declared as <item type="id" name="…"/> only.
    sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/' target/aar/$n/res/values/values.xml
    res+=(-S target/aar/$n/res)
    pkgs+=:$(grep -o 'package="[^"]*"' target/aar/$n/AndroidManifest.xml | cut -d'"' -f2)
  else
    unzip -qqo "$f" -d target/classes
  fi
done
rm -rf target/classes/META-INF target/classes/module-info.class
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $cap/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -I target/aapt/android-all-*.jar \
  -F target/resources.ap_ -m -J target/generated-sources/r --extra-packages $pkgs 2> >(grep -v '^ResourceType W' >&2)
# The app's own R is src/main/java/br/com/torberia/ravvo/R.java; public.xml pins its ids.
rm target/generated-sources/r/br/com/torberia/ravvo/R.java
cat > target/classes/com/android/tools/test_config.properties <<END
android_merged_manifest=src/main/AndroidManifest.xml
android_resource_apk=target/resources.ap_
android_merged_assets=$cap/assets
END
