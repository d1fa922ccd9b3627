#!/usr/bin/env bash
# Run by Maven in the initialize phase. Maven puts no AAR on a class path, so this unpacks the
# classes of the AARs that copy-dependencies put in target/aar (into target/classes) and
# target/test-aar (into target/test-classes). Then Debian's aapt makes R.java and the resource apk
# from src/main, with the AARs' resources too, so that support code which reads its own R
# (RecyclerView from a layout, appcompat) finds it.
set -euo pipefail
framework=$1
cd "$(dirname "$0")"
top=$PWD
res=(-S src/main/res)
packages=()
for kind in aar test-aar; do
    out=target/classes
    [ "$kind" = test-aar ] && out=target/test-classes
    mkdir -p "$out"
    for aar in target/$kind/*.aar; do
        dir=target/aar-unpacked/$(basename "$aar" .aar)
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir"
            (cd "$dir" && jar xf "$top/$aar")
        fi
        if [ -f "$dir/classes.jar" ]; then
            (cd "$out" && jar xf "$top/$dir/classes.jar")
        fi
        if [ "$kind" = aar ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            res+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -J target/generated-sources/r -M src/main/AndroidManifest.xml \
    "${res[@]}" -I "$framework" -F target/resources.ap_ \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
