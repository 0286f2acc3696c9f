#!/usr/bin/env bash
# Links the app's resources with Debian's aapt against the AndroidX AARs that Maven copied to
# target/aars, unpacks the AARs' classes into target/classes (test AARs into target/test-classes)
# and compiles every generated R class but the app's own (src/main/java holds that one).
set -euo pipefail
cd "$(dirname "$0")"
T=target
rm -rf $T/aar-res $T/r && mkdir -p $T/aar-res $T/r $T/classes $T/test-classes
res_args=() packages=()
for aar in $T/aars/main/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-res/$name && mkdir -p "$dir"
  unzip -qo "$aar" 'classes.jar' 'libs/*' 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do if [ -f "$jar" ]; then unzip -qo "$jar" -d $T/classes 2>/dev/null || true; fi; done
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  if [ -d "$dir/res" ]; then
    # Android 10's aapt knows neither <id name=".."/> in values files nor android:lStar (API 31).
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"\s*\/>/d' {} +
    find "$dir/res" -name '*.xml' -exec sed -i -E 's/ android:lStar="[^"]*"//g' {} +
    res_args+=(-S "$dir/res")
  fi
done
for aar in $T/aars/test/*.aar; do
  dir=$T/aar-res/test-$(basename "$aar" .aar) && mkdir -p "$dir"
  unzip -qo "$aar" 'classes.jar' 'libs/*' -d "$dir" 2>/dev/null || true
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do if [ -f "$jar" ]; then unzip -qo "$jar" -d $T/test-classes 2>/dev/null || true; fi; done
done
extra=$(IFS=:; echo "${packages[*]}")
# Nor does it know foregroundServiceType="microphone" (API 29): it links a copy without it.
mkdir -p $T/aapt && sed -E 's/ *android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > $T/aapt/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --non-constant-id -M $T/aapt/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" -J $T/r -F $T/resources.ap_
find $T/r -name R.java ! -path '*/com/melrelio/app/*' > $T/r/sources.txt
javac -nowarn -d $T/classes @$T/r/sources.txt
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.melrelio.app
PROPS
