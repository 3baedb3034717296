#!/bin/sh
# Lays the stand-in bundled runtime (built by serve.sh) into a launcher folder as the bootstrap's
# Windows install leaves it, so that on Linux the bootstrap starts the core through it: the archive
# unpacked into launcher-runtime, javaw.exe with its run bit, the runtime marker file holding the id
# that the bootstrap computes for this machine.
# Usage: stubs/install-runtime.sh [LAUNCHER_FOLDER]   (default target, the folder of the jar)
set -e
cd "$(dirname "$0")/.."
dir=${1:-target}
marker=$(sed -n 's/.*RUNTIME_MARKER_FILE_NAME = "\(.*\)";/\1/p' src/main/java/launcher/bootstrap/LauncherBootstrap.java)
case "$(uname -m)" in *64*) id=launcher-jre-win64 ;; *) id=launcher-jre-win32 ;; esac
rm -rf "$dir/launcher-runtime"
python3 -m zipfile -e "stubs/out/files/$id.zip" "$dir/launcher-runtime"
chmod +x "$dir/launcher-runtime/bin/javaw.exe"
printf '%s' "$id" > "$dir/launcher-runtime/$marker"
echo "Installed the stand-in runtime $id into $dir/launcher-runtime"
