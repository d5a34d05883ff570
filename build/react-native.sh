#!/usr/bin/env bash
# Build step: React Native 0.59.10 ships its Android library as a Maven-layout repository inside its
# npm package (package/android). Its AAR is put beside the AARs that Maven copies (target/aar), so
# that build/prepare.sh unpacks it like them; the pom names the dependencies of its pom that the app
# keeps. Maven never resolves it, so a machine with an empty local repository builds too.
set -euo pipefail
target=$(cd "$(dirname "$0")/.." && pwd)/target
aar=$target/rn/package/android/com/facebook/react/react-native/0.59.10/react-native-0.59.10.aar
if [ ! -f "$aar" ]; then
  mkdir -p "$target/rn"
  cd "$target/rn"
  npm pack --silent react-native@0.59.10 > /dev/null
  tar xzf react-native-0.59.10.tgz package/android
  rm -f react-native-0.59.10.tgz
fi
mkdir -p "$target/aar"
cp "$aar" "$target/aar/com.facebook.react.react-native-0.59.10.aar"
