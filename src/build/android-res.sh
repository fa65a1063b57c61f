#!/usr/bin/env bash
# Unpacks the AAR dependencies listed by maven-dependency-plugin:build-classpath,
# puts their classes on the main/test class paths and compiles all resources
# (app + every AAR) with Debian's aapt (aapt1).
#
#   android-res.sh BASEDIR BUILD_DIR [FRAMEWORK_RES_APK] [EXTRA_R_PACKAGES]
#
# EXTRA_R_PACKAGES: colon-separated packages that also need an R class (for example
# the app's own former library modules); each gets the same stub as an AAR package.
#
# Inputs : BUILD_DIR/aar/main-aars.txt, BUILD_DIR/aar/test-aars.txt (build-classpath)
# Outputs: BUILD_DIR/classes        <- classes.jar (+ libs/*.jar) of every main AAR
#          BUILD_DIR/test-classes   <- classes of test-only AARs (androidx.test:monitor)
#          BUILD_DIR/generated-sources/r/**/R.java
#          BUILD_DIR/aapt/resources.ap_ (resource APK for Robolectric), R.txt
set -euo pipefail

BASEDIR=$1
OUT=$2
FRAMEWORK=${3:-/usr/share/android-framework-res/framework-res.apk}
EXTRA_R_PACKAGES=${4:-}

MANIFEST="$BASEDIR/src/main/AndroidManifest.xml"
APP_RES="$BASEDIR/src/main/res"
AAR_DIR="$OUT/aar"
GEN="$OUT/generated-sources/r"
APK_DIR="$OUT/aapt"
CLASSES="$OUT/classes"
TEST_CLASSES="$OUT/test-classes"

command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "missing $FRAMEWORK: apt-get install android-framework-res" >&2; exit 1; }

split() { { tr ':' '\n' < "$1"; echo; } | sed '/^$/d'; }

rm -rf "$GEN" "$APK_DIR" "$AAR_DIR/x"
mkdir -p "$GEN" "$APK_DIR" "$AAR_DIR/x" "$CLASSES" "$TEST_CLASSES"

# unpack one AAR into its own folder and its classes into $2
unpack() {
  local aar=$1 dest_classes=$2
  local name; name=$(basename "$aar" .aar)
  local d="$AAR_DIR/x/$name"
  mkdir -p "$d"
  unzip -q -o "$aar" -d "$d"
  for jar in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$jar" ] || continue
    # keep META-INF/*.kotlin_module: kotlinc needs them for top-level declarations
    unzip -q -o "$jar" -d "$dest_classes"
  done
  echo "$d"
}

S_ARGS=()
PKGS=()
declare -A SEEN_PKG=()
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)

while read -r aar; do
  d=$(unpack "$aar" "$CLASSES")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    S_ARGS+=(-S "$d/res")
  fi
  # an R class is needed for every library that had one (non-empty R.txt)
  if [ -s "$d/R.txt" ] && [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ] && [ -z "${SEEN_PKG[$pkg]:-}" ]; then
    SEEN_PKG[$pkg]=1
    PKGS+=("$pkg")
  fi
done < <(split "$AAR_DIR/main-aars.txt")

# test-only AARs (e.g. androidx.test:monitor from Robolectric): classes only
comm -13 <(split "$AAR_DIR/main-aars.txt" | sort) <(split "$AAR_DIR/test-aars.txt" | sort) | while read -r aar; do
  d=$(unpack "$aar" "$TEST_CLASSES")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    echo "warning: test AAR $aar has resources; they are not compiled" >&2
  fi
done

rm -f "$CLASSES/META-INF/MANIFEST.MF" "$TEST_CLASSES/META-INF/MANIFEST.MF"

for pkg in ${EXTRA_R_PACKAGES//:/ }; do
  if [ "$pkg" != "$APP_PKG" ] && [ -z "${SEEN_PKG[$pkg]:-}" ]; then SEEN_PKG[$pkg]=1; PKGS+=("$pkg"); fi
done

# make the AAR resources digestible for aapt1 (they were written for aapt2)
RES_DIRS=()
for ((i = 1; i < ${#S_ARGS[@]}; i += 2)); do RES_DIRS+=("${S_ARGS[$i]}"); done
if [ "${AAPT1_COMPAT:-1}" != 0 ]; then   # AAPT1_COMPAT=0 shows aapt's own complaints
  perl "$BASEDIR/src/build/aapt1-compat.pl" "${RES_DIRS[@]}"
fi

A_ARGS=()
[ -d "$BASEDIR/src/main/assets" ] && A_ARGS+=(-A "$BASEDIR/src/main/assets")

# app res first: with several -S, aapt1 takes the first definition it finds
AAPT=(aapt package -f -m --auto-add-overlay --no-crunch
  -M "$MANIFEST"
  "${A_ARGS[@]}"
  -S "$APP_RES" "${S_ARGS[@]}"
  -I "$FRAMEWORK"
  -J "$GEN"
  --output-text-symbols "$APK_DIR"
  -F "$APK_DIR/resources.ap_")
printf '%q ' "${AAPT[@]}" > "$APK_DIR/aapt-command.sh"
"${AAPT[@]}" || { echo "aapt failed; command in $APK_DIR/aapt-command.sh" >&2; exit 1; }

# The app's R holds every resource id (app + all AARs). Library code reads
# androidx.appcompat.R$attr.colorPrimary etc.; instead of aapt --extra-packages
# (a full copy of all ids per library: 33 x 7000 fields, 86 MB of Java here) each
# library gets an R whose nested classes extend the app's: the JVM resolves a static
# field through superclasses, and javac/kotlinc accept Lib.R.attr.x as well.
APP_R="$GEN/${APP_PKG//.//}/R.java"
perl -0pi -e 's{/\*.*?\*/}{}gs; s/^\s*\n//mg; s/public static final class (\w+) \{/public static class $1 {/g' "$APP_R"
TYPES=$(sed -n 's/^ *public static class \([a-z]*\) {/\1/p' "$APP_R")
for pkg in "${PKGS[@]}"; do
  f="$GEN/${pkg//.//}/R.java"
  mkdir -p "$(dirname "$f")"
  {
    echo "package $pkg;"
    echo "public final class R {"
    echo "    private R() {}"
    for t in $TYPES; do echo "    public static final class $t extends $APP_PKG.R.$t {}"; done
    echo "}"
  } > "$f"
done
echo "aapt: app R ($APP_PKG) + ${#PKGS[@]} library R stubs in $GEN"
