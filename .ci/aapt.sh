#!/usr/bin/env bash
# Build step (generate-sources): unpacks the support library's AARs onto the class path and makes R
# and target/resources.ap_ with Debian's aapt from src/main/res, the AARs' res and src/main/assets.
# Test-only AARs go to target/test-aars, which surefire adds to the class path.
# Arguments: the runtime AARs, then all test-scope AARs (each a ':'-separated list).
set -euo pipefail
cd "$(dirname "$0")/.."
main_aars="$1"
test_aars="${2:-}"
out=target/aars
rm -rf "$out" target/gen
mkdir -p "$out" target/gen target/classes target/test-aars
res_args=()
packages=()
n=0
unpack() { # aar, classes folder
    n=$((n + 1))
    local dir="$out/$n"
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$1")
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$j" ] && (cd "$2" && jar xf "$OLDPWD/$j")
    done
    rm -rf "$2/META-INF"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
    if [ -f "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
}
IFS=':' read -ra mains <<< "$main_aars"
for a in "${mains[@]}"; do [ -n "$a" ] && unpack "$a" target/classes; done
IFS=':' read -ra tests <<< "$test_aars"
for a in "${tests[@]}"; do
    case ":$main_aars:" in *":$a:"*) ;; *) [ -n "$a" ] && unpack "$a" target/test-aars ;; esac
done
extra=$(IFS=':'; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -A src/main/assets --extra-packages "$extra" \
    -I /usr/share/android-framework-res/framework-res.apk -J target/gen -F target/resources.ap_
