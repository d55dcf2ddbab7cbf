#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin copied every AAR to target/aar/.
#  - unzips each AAR's classes.jar (+ libs/*.jar) into target/classes, where kotlinc, javac and surefire see them
#  - aapt (v1, Debian) links app res + every AAR's res against framework-res.apk (API 29): R.java for the app
#    package and every AAR package (--extra-packages), and the binary resources .ap_ that Robolectric loads
#  - writes Robolectric's build-system properties com/android/tools/test_config.properties into target/test-classes
set -euo pipefail
cd "$(dirname "$0")"
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FW ] || { echo "aapt.sh: needs Debian packages aapt android-framework-res" >&2; exit 1; }
T=$PWD/target R=$PWD/target/generated-sources/r
rm -rf $R && mkdir -p $R $T/classes $T/test-classes/com/android/tools
res=(-S src/main/res) assets=() pkgs=()
[ -d src/main/assets ] && assets+=(-A src/main/assets)
for a in $T/aar/*.aar; do
  d=${a%.aar}; rm -rf $d; unzip -qo $a classes.jar 'libs/*' 'res/*' 'assets/*' AndroidManifest.xml -d $d 2>/dev/null || true
  for j in $d/classes.jar $d/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  [ -d $d/assets ] && assets+=(-A $d/assets)
  [ -d $d/res ] || continue
  res+=(-S $d/res)
  pkgs+=($(sed -n 's/.* package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
done
vals=$(find $T/aar/*/res -path '*/values*' -name '*.xml')
# aapt v1 does not know aapt2's <id name=".."/> shorthand
sed -i 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' $vals
# android: attrs newer than framework-res (e.g. android:lStar, API 31) cannot be linked: drop them from the AAR
# styleables, then alias R.styleable.<S>_android_<attr> to <S>_<attr> (the library's own fallback attr)
newattrs=$(cat $vals | grep -o '<attr name="android:[A-Za-z0-9_]*"' | cut -d'"' -f2 | cut -d: -f2 | sort -u |
  comm -23 - <(aapt dump resources $FW | sed -n 's#.* android:attr/\([A-Za-z0-9_]*\):.*#\1#p' | sort -u))
for x in $newattrs; do sed -i "/<attr name=\"android:$x\"\/>/d; /<item name=\"android:$x\">/d" $vals; done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" -I $FW \
  -J $R --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/resources.ap_
for x in $newattrs; do
  find $R -name R.java -exec sed -i "s/^\(\s*public static \(final \)\?int \)\([A-Za-z0-9_]*\)_$x\( *= *[0-9]*;\)/&\n\1\3_android_$x\4/" {} +
done
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.lanredor.arktrader
PROPS
