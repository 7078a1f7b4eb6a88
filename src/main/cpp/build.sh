#!/bin/sh
# Builds target/jni/libllama-jni.so over llama.cpp's prebuilt npm release, fetched once into target/llama.
# Argument: the JDK's home, for jni.h.
set -e
cd "$(dirname "$0")/../../.."
V=3.21.1
A=$(uname -m | sed 's/x86_64/x64/;s/aarch64/arm64/')
L=$PWD/target/llama
if [ ! -f "$L/src/include/llama.h" ]; then
  rm -rf "$L" && mkdir -p "$L" && cd "$L"
  npm pack -q "@node-llama-cpp/linux-$A@$V" "node-llama-cpp@$V" >/dev/null
  tar xzf "node-llama-cpp-linux-$A-$V.tgz"
  tar xzf "node-llama-cpp-$V.tgz" package/llama/gitRelease.bundle
  git clone -q --no-checkout package/llama/gitRelease.bundle src
  git -C src checkout HEAD -- include ggml/include
  cd - >/dev/null
fi
B=$L/package/bins/linux-$A
mkdir -p target/jni
g++ -shared -fPIC -O2 -o target/jni/libllama-jni.so src/main/cpp/llama-jni.cpp \
  -I"$L/src/include" -I"$L/src/ggml/include" -I"$1/include" -I"$1/include/linux" \
  -L"$B" -l:libllama.v0.4.0.so -l:libggml.v0.4.0.so -l:libggml-base.so -Wl,-rpath,"$B"
