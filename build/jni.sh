#!/usr/bin/env bash
# Builds the app's JNI library libsimplelame.so against Debian's libmp3lame (generate-test-resources).
# usage: jni.sh <basedir> <build-dir>
set -euo pipefail
BASE=$1; OUT=$2
JH=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")/include
mkdir -p "$OUT/native"
gcc -shared -fPIC -O2 -I"$JH" -I"$JH/linux" -o "$OUT/native/libsimplelame.so" "$BASE"/src/main/jni/*.c -lmp3lame
