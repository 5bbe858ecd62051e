#!/usr/bin/env bash
# Prepares the Android parts Maven cannot handle by itself (see README, "How it builds"):
#  1. lays out target/src-main: the sources of src/main/java less the excluded files (links);
#  2. puts the classes of every AAR dependency into target/classes (test-only AARs into target/test-classes);
#  3. rewrites the aapt2-only constructs of the AARs' resources that Debian's aapt v1 rejects;
#  4. runs aapt: R.java for the app and every library package (compiled into target/classes) and
#     the resource package target/resources.ap_ that Robolectric loads;
#  5. writes Robolectric's test_config.properties.
# Usage: prepare-android.sh <build folder> <framework-res.apk> [excluded source paths...]
set -euo pipefail
cd "$(dirname "$0")/.."
T=$1; FRAMEWORK=$2; shift 2
mkdir -p $T/classes $T/test-classes $T/aar

# 1. source tree (links kept between runs, so that unchanged files stay unchanged)
mkdir -p $T/src-main
find $T/src-main -type l | while read -r l; do
    f=${l#"$T"/src-main/}
    keep=1; [ -e "src/main/java/$f" ] || keep=0
    for x in "$@"; do [ "$f" = "$x" ] && keep=0; done
    [ $keep = 1 ] || rm -f "$l"
done
(cd src/main/java && find . -type f \( -name '*.kt' -o -name '*.java' \)) | while read -r f; do
    f=${f#./}
    for x in "$@"; do [ "$f" = "$x" ] && continue 2; done
    [ -L "$T/src-main/$f" ] && continue
    mkdir -p "$T/src-main/$(dirname "$f")"
    ln -s "$PWD/src/main/java/$f" "$T/src-main/$f"
done

# 2. AAR classes, 3. their resources
RES_ARGS=()
PKGS=()
unpack() { # aar, classes dir
    local aar=$1 dest=$2 name dir
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    if [ ! -f "$dir/.done" ]; then
        rm -rf "$dir"; mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        if [ -d "$dir/res" ]; then
            find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?$' -exec rm -rf {} +
            find "$dir/res" -path '*/values*' -name '*.xml' -exec perl -0pi -e '
                s/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g;
                s/(<attr name="android:[^"]*")\s+format="[^"]*"/$1/g;
                s/<attr format="[^"]*" (name="android:[^"]*")/<attr $1/g;
                s/<dimen name="([^"]*)">(-?[0-9.]+%)<\/dimen>/<item type="dimen" format="fraction" name="$1">$2<\/item>/g;
            ' {} +
            find "$dir/res" -name '*.xml' -not -path '*/values*' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
        fi
        touch "$dir/.done"
    fi
    local stamp=$dest/.aar-$name
    if [ ! -f "$stamp" ]; then
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] || continue
            unzip -qq -o "$jar" -x 'META-INF/MANIFEST.MF' -d "$dest" 2>/dev/null || [ $? -eq 11 ]
        done
        touch "$stamp"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        RES_ARGS+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        PKGS+=("$(perl -ne 'print $1 if /package="([^"]+)"/' "$dir/AndroidManifest.xml")")
    fi
}
MAIN_AARS=":$(cat $T/aars-main.txt):"
for aar in $(tr ':' ' ' < $T/aars-main.txt); do unpack "$aar" $T/classes; done
for aar in $(tr ':' ' ' < $T/aars-test.txt); do
    case "$MAIN_AARS" in *":$aar:"*) continue ;; esac
    unpack "$aar" $T/test-classes
done

# 4. aapt
rm -rf $T/generated-r; mkdir -p $T/generated-r
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    -S src/main/res "${RES_ARGS[@]}" -J $T/generated-r --extra-packages "$EXTRA" -F $T/resources.ap_
find $T/generated-r -name R.java | sort > $T/r-sources.txt
SUM=$(cat $(cat $T/r-sources.txt) | md5sum)
if [ "$SUM" != "$(cat $T/r-sum.txt 2>/dev/null)" ]; then
    javac -nowarn -encoding UTF-8 -d $T/classes @$T/r-sources.txt
    echo "$SUM" > $T/r-sum.txt
fi

# 5. Robolectric's view of the app
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.mivario.eda
PROPS
