#!/usr/bin/env bash
# Links the SDK's resources with the AARs' ones by Debian's aapt, checks the ids against the committed R.java.
# aapt-link.sh MANIFEST RES_DIR AAR_RES_DIR OUT_DIR MIN_SDK COMMITTED_R_JAVA
set -euo pipefail
manifest=$1 res=$2 aar_res=$3 out=$4 min_sdk=$5 committed_r=$6
framework=/usr/share/android-framework-res/framework-res.apk
here=$(cd "$(dirname "$0")" && pwd)
command -v aapt >/dev/null || { echo "aapt-link: aapt is missing (apt-get install aapt)" >&2; exit 1; }
[ -f "$framework" ] || { echo "aapt-link: $framework is missing (apt-get install android-framework-res)" >&2; exit 1; }
rm -rf "$out"; mkdir -p "$out/gen" "$out/assets"
filter() { grep -v -e 'entry count inconsistent' -e 'beyond type entryCount' -e '^$' >&2 || true; }

aapt package -f -x -M "$here/framework-stub/AndroidManifest.xml" -S "$here/framework-stub/res" \
    -I "$framework" -F "$out/framework-stub.apk" 2>&1 | filter
[ "${PIPESTATUS[0]}" -eq 0 ] || exit 1

args=() packages=()
for dir in "$aar_res"/*/; do
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
    # aapt v1 knows no <id name=".."/> tag that AGP 7+ writes
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
    args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
cp "$manifest" "$out/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors --min-sdk-version "$min_sdk" \
    -M "$manifest" -I "$framework" -I "$out/framework-stub.apk" -S "$res" "${args[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$out/gen" -F "$out/resources.ap_" 2>&1 | filter
[ "${PIPESTATUS[0]}" -eq 0 ] || exit 1

# the project commits its own R; aapt's must agree with it id for id
made=$out/gen/com/pelnorix/android/tracking/R.java
mkdir -p "$out/aapt-r" && mv "$made" "$out/aapt-r/R.java"
# each class of the committed R, as type/name=id
expand() {
    awk '/static final class/ {t=$5} match($0, /int [A-Za-z0-9_]+ *= *0x[0-9a-fA-F]+/) {
        s=substr($0, RSTART+4, RLENGTH-4); gsub(/ /, "", s); print t"/"tolower(s)}' "$1" | sort -u
}
missing=$(comm -23 <(expand "$committed_r") <(expand "$out/aapt-r/R.java"))
if [ -n "$missing" ]; then echo "aapt-link: ids differ from the committed R.java:" >&2; echo "$missing" >&2; exit 2; fi
