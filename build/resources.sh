#!/usr/bin/env bash
# Called by Maven (antrun, generate-sources) with the target folder and the folder for R sources.
# Unpacks the AARs that the dependency plugin copied (their classes into target/classes, the
# test-scope ones into target/test-classes), compiles the app's and the AARs' resources with aapt
# into the resource package that Robolectric reads, and makes the stand-in server's hosts file and
# certificate (README.md).
set -euo pipefail
target=$1 gen=$2
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$gen" "$target/classes" "$target/test-classes/com/android/tools" "$target/aar" "$target/standin"
unpack() { # aar, folder for its classes
  local d="$target/aar/$(basename "$1" .aar)"
  if [ ! -d "$d" ]; then
    unzip -qo "$1" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/*' -d "$2"
    done
  fi
  [ -d "$d/res" ] && res+=(-S "$d/res")
  return 0
}
res=()
for aar in "$target"/aars/main/*.aar; do unpack "$aar" "$target/classes"; done
main_res=("${res[@]}")
for aar in "$target"/aars/test/*.aar; do
  [ -f "$target/aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${main_res[@]}" \
  --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.recyclerview:androidx.swiperefreshlayout:androidx.transition:androidx.viewpager2:com.bumptech.glide:com.google.android.material \
  -J "$gen" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.calsatix.kinozaltv
PROPS
# The stand-in answers for every web host that the app names (README.md).
names="kinozal.tv raw.githubusercontent.com updates.example rating.kinopoisk.ru"
{ echo "127.0.0.1 localhost $(hostname)"; echo "127.0.0.1 $names"; } > "$target/standin/hosts"
if [ ! -f "$target/standin/standin.p12" ]; then
  keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
    -ext "SAN=$(echo "$names" | sed 's/\([^ ]*\)/dns:\1/g; s/ /,/g')" -keystore "$target/standin/standin.p12" \
    -storetype PKCS12 -storepass standin -keypass standin >/dev/null 2>&1
fi
