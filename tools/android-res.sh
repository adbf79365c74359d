#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that copy-dependencies left in
# target/aars (main) and target/aars-test (test only), puts their classes on the class path and
# links src/main/res with every AAR's res through Debian's aapt into target/resources.ap_,
# generating the libraries' R classes. The committed com/sytarex/pos/R.java stays the app's R.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target                 # where Maven copied the AARs
O=${RES_OUT:-target}     # where this step writes (RES_OUT lets a check run beside a build)
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$O/aar" "$O/generated-sources/r" && mkdir -p "$O/aar" "$O/generated-sources/r" "$O/classes" "$O/test-classes"
res_args=(); pkgs=()
unpack() {  # $1 folder of copied AARs, $2 where their classes go
  for aar in "$1"/*/*.aar; do
    [ -f "$aar" ] || continue
    d="$O/aar/$(basename "$aar" .aar)"
    [ -d "$d" ] && continue
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2"
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # aapt v1 rejects <id name="x"/> in values
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
      res_args+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
}
unpack "$T/aars" "$O/classes"
unpack "$T/aars-test" "$O/test-classes"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FW" -S src/main/res "${res_args[@]}" \
  ${extra:+--extra-packages "$extra"} -J "$O/generated-sources/r" -F "$O/resources.ap_"
# the app's own R is the committed one
rm -f "$O/generated-sources/r/com/sytarex/pos/R.java"
