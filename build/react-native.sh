#!/usr/bin/env bash
# Build step: React Native 0.59.10 ships its Android library as a Maven-layout repository inside its
# npm package (package/android); the pom uses that folder as a file repository.
set -euo pipefail
target=$(cd "$(dirname "$0")/.." && pwd)/target
if [ ! -f "$target/rn/package/android/com/facebook/react/react-native/0.59.10/react-native-0.59.10.pom" ]; then
  mkdir -p "$target/rn"
  cd "$target/rn"
  npm pack --silent react-native@0.59.10 > /dev/null
  tar xzf react-native-0.59.10.tgz package/android
  rm -f react-native-0.59.10.tgz
fi
