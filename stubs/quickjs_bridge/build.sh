#!/usr/bin/env bash
# Builds the quickjs_bridge stand-in (quickjs_bridge.c; see its top) with gcc over Debian's duktape-dev
# (its duktape.c compiled in, with the execution-timeout hook switched on) into
# <target>/libs/native/quickjs/<platform>/libquickjs_bridge.so, where Utils/KLQuickJSNative.kt looks for it.
# usage: build.sh <target dir>     (run by the Maven build in generate-sources)
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
case "$(uname -m)" in aarch64|arm64) platform=linux-arm64 ;; *) platform=linux-amd64 ;; esac
out="$1/libs/native/quickjs/$platform"
mkdir -p "$out"
lib="$out/libquickjs_bridge.so"
[ "$lib" -nt "$here/quickjs_bridge.c" ] && [ "$lib" -nt "$0" ] && exit 0
src=/usr/share/duktape
cfg="$1/quickjs-bridge-config"
mkdir -p "$cfg"
cp "$src/duktape.h" "$src/duktape.c" "$cfg/"
sed -e 's|^#undef DUK_USE_INTERRUPT_COUNTER$|#define DUK_USE_INTERRUPT_COUNTER|' \
    -e 's|^#undef DUK_USE_EXEC_TIMEOUT_CHECK$|duk_bool_t qjsb_timeout_check(void *udata);\n#define DUK_USE_EXEC_TIMEOUT_CHECK(udata) qjsb_timeout_check(udata)|' \
    "$src/duk_config.h" > "$cfg/duk_config.h"
gcc -shared -fPIC -O2 -fvisibility=hidden -I"$cfg" "$here/quickjs_bridge.c" "$cfg/duktape.c" -lm -o "$lib"
