#!/bin/bash
# Unpacks the AndroidX closure (target/aar/{main,test}) into the class folders once, then links resources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
[ -f $T/classes/.unpacked ] && exec bash build/aapt.sh
for kind in main test; do
  out=$T/classes; [ $kind = test ] && out=$T/test-classes
  mkdir -p $out
  for f in $T/aar/$kind/*; do
    case $f in
      *.jar) unzip -qo "$f" -d $out ;;
      *.aar) d=$T/aar/x-$kind/$(basename "$f" .aar); rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done ;;
    esac
  done
done
touch $T/classes/.unpacked
exec bash build/aapt.sh
