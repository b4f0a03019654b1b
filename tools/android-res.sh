#!/usr/bin/env bash
# Android part of the Maven build (exec-maven-plugin, phase generate-sources).
#  in:  target/aar/main/*.aar, target/aar/test/*.aar   (maven-dependency-plugin copy-dependencies)
#  out: target/classes/**        classes of the main AARs (so javac and the tests see them)
#       target/test-classes/**   classes of the test-only AARs (androidx.test:monitor)
#       target/generated-sources/r/**/R.java   R of the app + of every library package
#       target/resources.ap_     compiled resources apk (Robolectric binary resources)
#       target/test-classes/com/android/tools/test_config.properties  (what Android's Gradle
#                                plugin writes for includeAndroidResources; Robolectric reads it)
set -euo pipefail
APP_PACKAGE="$1"
cd "$(dirname "$0")/.."
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$FRAMEWORK" ]; then
  echo "android-res.sh: installing aapt, android-framework-res, unzip with apt-get" >&2
  SUDO=; [ "$(id -u)" -ne 0 ] && SUDO=sudo
  $SUDO apt-get update -qq
  DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi

T="$PWD/target"
rm -rf "$T/aar/x" "$T/generated-sources/r"
mkdir -p "$T/aar/x" "$T/generated-sources/r" "$T/classes" "$T/test-classes"

# unzip, where exit code 11 ("a pattern matched nothing") is fine
x() { unzip -qo "$@" 2>/dev/null || [ $? -eq 11 ]; }
# unpack one AAR into target/aar/x/<name>/ and its classes (classes.jar, libs/*.jar) into $2
unpack() { # aar-file classes-dir
  local d="$T/aar/x/$(basename "$1" .aar)" j
  x "$1" classes.jar 'libs/*' AndroidManifest.xml R.txt 'res/*' -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then x "$j" -x 'META-INF/*' -d "$2"; fi
  done
}

res_args=(-S src/main/res)   # app res first: highest priority; library res are overlays
pkgs=()
for aar in "$T"/aar/main/*.aar; do
  unpack "$aar" "$T/classes"
  d="$T/aar/x/$(basename "$aar" .aar)"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # a library needs an R class of its own only if it declares symbols (non-empty R.txt)
  if [ -s "$d/R.txt" ] && [[ " ${pkgs[*]-} " != *" $pkg "* ]]; then pkgs+=("$pkg"); fi
  if [ -d "$d/res" ]; then res_args+=(-S "$d/res"); fi
done
for aar in "$T"/aar/test/*.aar; do
  if [ -f "$aar" ]; then unpack "$aar" "$T/test-classes"; fi
done

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -A src/main/assets \
  "${res_args[@]}" \
  -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" \
  --custom-package "$APP_PACKAGE" \
  --extra-packages "$extra" \
  -F "$T/resources.ap_"
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PACKAGE
EOF
echo "android-res.sh: target/resources.ap_, R for $APP_PACKAGE + ${#pkgs[@]} library packages"
