#!/bin/bash
# Packs the app's, Capacitor's and the AARs' resources and assets into one apk with aapt, writes their
# R classes, puts the AARs' classes on the class path and tells Robolectric where the apk is.
set -e
cd "$(dirname "$0")"
[ -d node_modules ] || npm ci
C=node_modules/@capacitor/android/capacitor/src/main
T=target
rm -rf $T/aar/x $T/gen $T/res $T/ls
mkdir -p $T/aar/x $T/gen $T/classes/com/android/tools $T/ls/res/values
cp -r src/main/res $T/res
awk '/ class /{t=$5} / = /{n=$4; if (t=="style") gsub("_", ".", n); printf "<public type=\"%s\" name=\"%s\" id=\"0x%x\"/>\n", t, n, $6}' \
  src/main/java/com/pritaren/corequantix/R.java | (echo '<resources>'; cat; echo '</resources>') > $T/res/values/public.xml
echo '<manifest package="android"/>' > $T/ls/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $T/ls/res/values/a.xml
aapt p -f -x -M $T/ls/AndroidManifest.xml -S $T/ls/res -F $T/ls.apk
S=() P=com.getcapacitor.android
for a in $T/aar/*.aar; do
  d=$T/aar/x/$(basename $a .aar)
  unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes
  [ -d $d/res ] && S+=(-S $d/res) && find $d/res -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
  P=$P:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)
done
aapt p -f --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -I $T/ls.apk -S $T/res -S $C/res "${S[@]}" -A src/main/assets -A $C/assets -m -J $T/gen --extra-packages $P -F $T/app.apk
rm $T/gen/com/pritaren/corequantix/R.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.pritaren.corequantix\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/app.apk" > $T/classes/com/android/tools/test_config.properties
