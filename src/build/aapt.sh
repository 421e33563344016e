#!/bin/sh
# Link app + AAR resources with aapt (v1) against Debian's framework-res.apk.
# usage: aapt.sh AAR_DIR APP_RES MANIFEST FRAMEWORK_RES_APK R_OUT_DIR RES_APK_OUT ASSETS
set -eu
AAR_DIR=$1 APP_RES=$2 MANIFEST=$3 FRAMEWORK=$4 R_OUT=$5 RES_APK=$6 ASSETS=$7

# aapt1 cannot read some aapt2-era AAR values: <id name=".."/> and format="" on android: attrs in styleables
find "$AAR_DIR" -path '*/res/values*' -name '*.xml' -exec perl -0pi -e '
  s{<id name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
  s{<attr format="[^"]*" name="(android:[^"]+)"}{<attr name="$1"}g;
  s{<attr name="(android:[^"]+)" format="[^"]*"}{<attr name="$1"}g' {} +

# aapt1 rejects @id/x used before @+id/x: declare every id the AARs use (from their R.txt)
IDS="$AAR_DIR/_ids/res/values"
mkdir -p "$IDS"
{ echo '<?xml version="1.0" encoding="utf-8"?><resources>'
  cat "$AAR_DIR"/*/R.txt 2>/dev/null | awk '$2=="id"{print "<item type=\"id\" name=\"" $3 "\"/>"}' | sort -u
  echo '</resources>'; } > "$IDS/ids.xml"

S=""; PKGS=""
for d in "$AAR_DIR"/*/; do
  d=${d%/}
  [ -f "$d/AndroidManifest.xml" ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # the old support library's resources are the same names that its AndroidX successors hold (in other formats):
  # link those once; its R classes still get made, naming them
  case "$p" in android.support.*|android.arch.*) ;; *) [ -d "$d/res" ] && S="$S -S $d/res" ;; esac
  if [ -s "$d/R.txt" ]; then   # the library's classes use its own R class
    PKGS="$PKGS:$p"
  fi
done
PKGS=${PKGS#:}
A=""
[ -d "$ASSETS" ] && A="-A $ASSETS"

rm -rf "$R_OUT"; mkdir -p "$R_OUT"
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" -I "$FRAMEWORK" \
  -S "$APP_RES" $S -S "$AAR_DIR/_ids/res" $A \
  --extra-packages "$PKGS" \
  -J "$R_OUT" -F "$RES_APK"
