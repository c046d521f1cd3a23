#!/usr/bin/env bash
# Builds the lwip_bridge stand-in (lwip_bridge.c; see its top) with gcc over Debian's liblwip-dev into
# <target>/libs/native/lwip/<platform>/liblwip_bridge.so, where Utils/KLLwIPNative.kt looks for it.
# usage: build.sh <target dir>     (run by the Maven build in generate-sources)
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
case "$(uname -m)" in aarch64|arm64) platform=linux-arm64 ;; *) platform=linux-amd64 ;; esac
out="$1/libs/native/lwip/$platform"
mkdir -p "$out"
lib="$out/liblwip_bridge.so"
[ "$lib" -nt "$here/lwip_bridge.c" ] && [ "$lib" -nt "$0" ] && exit 0
gcc -shared -fPIC -O2 -fvisibility=hidden -I/usr/include/lwip "$here/lwip_bridge.c" -llwip -o "$lib"
