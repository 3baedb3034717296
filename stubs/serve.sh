#!/bin/sh
# Stand-in for the download server: builds what it hands out into stubs/out (the stand-in
# LauncherCore.jar and the stand-in runtime archives launcher-jre-win64.zip and
# launcher-jre-win32.zip) and serves that folder on 127.0.0.1 with python3 -m http.server.
# Usage: stubs/serve.sh [PORT]   (default 8765)
set -e
cd "$(dirname "$0")"
port=${1:-8765}
rm -rf out
mkdir -p out/build/classes out/build/runtime/bin out/build/runtime/lib/ext out/files
javac --release 8 -d out/build/classes LauncherCore.java
jar cfe out/files/LauncherCore.jar LauncherCore -C out/build/classes .
cp javaw.exe out/build/runtime/bin/javaw.exe
# blank placeholder for the runtime's JavaFX jar, which the bootstrap only checks is there
: > out/build/runtime/lib/ext/jfxrt.jar
(cd out/build/runtime && python3 -m zipfile -c ../../files/launcher-jre-win64.zip bin lib)
cp out/files/launcher-jre-win64.zip out/files/launcher-jre-win32.zip
echo "Serving stubs/out/files at http://127.0.0.1:$port/"
exec python3 -m http.server "$port" --bind 127.0.0.1 --directory out/files
