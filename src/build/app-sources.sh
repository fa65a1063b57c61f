#!/usr/bin/env bash
# Lays out the sources that the build compiles: src/main/java and stubs/java, less the
# files and folders named on src/build/out-list.txt (one path a line, relative to the
# project root; a path ending in / names a whole folder; # starts a comment).
#
#   app-sources.sh BASEDIR BUILD_DIR      -> BUILD_DIR/app-src (kotlinc's and javac's source root)
set -euo pipefail

BASEDIR=$1
OUT=$2
DEST="$OUT/app-src"
LIST="$BASEDIR/src/build/out-list.txt"

rm -rf "$DEST"
mkdir -p "$DEST"
cd "$BASEDIR"
roots=(src/main/java)
[ -d stubs/java ] && roots+=(stubs/java)
find "${roots[@]}" -type f \( -name '*.java' -o -name '*.kt' \) | sort | awk -v list="$LIST" '
BEGIN {
  while ((getline line < list) > 0) {
    sub(/#.*/, "", line); gsub(/^[ \t]+|[ \t]+$/, "", line)
    if (line != "") out[++n] = line
  }
}
{
  for (i = 1; i <= n; i++) {
    p = out[i]
    if ($0 == p || (substr(p, length(p)) == "/" && index($0, p) == 1)) next
  }
  print
}' > "$OUT/app-sources.txt"

while read -r f; do
  case "$f" in
    src/main/java/*) rel=${f#src/main/java/} ;;
    stubs/java/*) rel=${f#stubs/java/} ;;
  esac
  mkdir -p "$DEST/$(dirname "$rel")"
  cp "$f" "$DEST/$rel"
done < "$OUT/app-sources.txt"
echo "app-sources: $(wc -l < "$OUT/app-sources.txt") files in $DEST"
