#!/usr/bin/env bash
# Build step run by Maven before compiling: unpacks the AARs (classes into target/classes, res for
# aapt), generates R for the app and every R package the code imports, the resource APK that
# Robolectric reads, and the Java of the Thrift message model.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/aar-classes" "$target/aar-unpacked" "$target/generated-sources/r" "$target/generated-sources/thrift" \
  "$target/test-classes/com/android/tools"

# 1. AARs
res_args=()
packages=(com.androidadvance.topsnackbar com.sellelor.uc com.sellelor.uc.ykwidget com.sellelor.library.im com.sellelor.base
  com.sellelor.tasksdk com.velvovik.cloud com.velvovik.library com.velvovik.yunku.embed
  com.cydelix.tangmeeting com.tang.gnettangsdkui com.sellelor.sdk.control com.jallerex.attendance.sdk)
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$target/aar-unpacked/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    (cd "$dir" && unzip -qo "$aar" 'classes.jar' 'res/*' 'AndroidManifest.xml' 'libs/*.jar' 2>/dev/null || true)
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && { (cd "$target/aar-classes" && unzip -qo "$jar" -x 'META-INF/*') || [ $? -eq 11 ]; }
    done
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done

cp -r "$target/aar-classes/." "$target/classes/"
# AARs that only the tests use (androidx.test for Robolectric)
for aar in "$target"/aar-test/*.aar; do
  [ -f "$target/aar/$(basename "$aar")" ] && continue
  tmp=$(mktemp -d)
  (cd "$tmp" && unzip -qo "$aar" classes.jar && cd "$target/test-classes" && { unzip -qo "$tmp/classes.jar" -x 'META-INF/*' || [ $? -eq 11 ]; })
  rm -rf "$tmp"
done

# 2. R and the resource APK
extra=$(printf '%s:' "${packages[@]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -A "$base/src/main/assets" -I "$framework" -J "$target/generated-sources/r" \
  --extra-packages "${extra%:}" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/resources.ap_
PROPS

# 3. Thrift message model
shopt -s nullglob
for idl in "$base"/src/main/thrift/*.thrift; do
  thrift --gen java:generated_annotations=suppress -out "$target/generated-sources/thrift" "$idl"
done

# 4. The native file-transfer libraries (stand-ins in stubs/native), for this machine's JDK
jh=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$target/native"
for lib in filetransport fs; do
  gcc -shared -fPIC -O2 -I"$jh/include" -I"$jh/include/linux" -o "$target/native/lib$lib.so" "$base/stubs/native/$lib.c"
done

# 5. The chat server stand-in's TLS key (stubs/server), and a trust store holding its certificate
#    that the test JVM uses from its start (surefire's argLine)
if [ ! -f "$target/ucserver-trust.p12" ]; then
  rm -f "$target/ucserver.p12" "$target/ucserver.crt"
  keytool -genkeypair -alias ucserver -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext san=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore "$target/ucserver.p12" \
    -storepass ucserver -keypass ucserver > /dev/null 2>&1
  keytool -exportcert -alias ucserver -keystore "$target/ucserver.p12" -storepass ucserver -file "$target/ucserver.crt" > /dev/null 2>&1
  keytool -importcert -noprompt -alias ucserver -file "$target/ucserver.crt" -storetype PKCS12 \
    -keystore "$target/ucserver-trust.p12" -storepass ucserver > /dev/null 2>&1
fi
