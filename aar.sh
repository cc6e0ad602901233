#!/bin/bash
# Run by Maven at generate-sources: unpacks the AARs that it copied to target/aar, puts their
# classes on the class paths, and compiles src/main/res with the AARs' resources into R and
# target/res.apk with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/target"
unpack() {
    for aar in aar/$1/*.aar; do
        python3 -m zipfile -e "$aar" "${aar%.aar}"
        if [ -f "${aar%.aar}/classes.jar" ]; then python3 -m zipfile -e "${aar%.aar}/classes.jar" "$2"; fi
    done
}
unpack main classes
unpack test test-classes
res=() packages=()
for lib in aar/main/*/; do
    if [ -d "$lib/res" ]; then res+=(-S "$lib/res"); fi
    if [ -s "$lib/R.txt" ]; then packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml")"); fi
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F res.apk
