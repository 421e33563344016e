#!/bin/sh
# Compiles every file of src/main/java (staged or not) and the stand-ins in stubs/, and prints the
# Kotlin errors left per folder. BUILD_DIR picks another build folder (default target).
cd "$(dirname "$0")/../.." || exit 1
B=${BUILD_DIR:-$PWD/target}
mkdir -p "$B"
mvn -B -o -Pall compile -Dbuild.dir="$B" "$@" > "$B/all-errors.log" 2>&1
grep -E '^\[ERROR\] /.*/(all-src|stubs)/.*:\[[0-9]+,[0-9]+\]' "$B/all-errors.log" | sort -u > "$B/all-errors.txt"
sed -E 's#.*/all-src/##; s#.*/(stubs/[^/]*)/.*#\1/#; s#/[^/]*\.(kt|java):.*##; s#/$##' "$B/all-errors.txt" | sort | uniq -c
printf '%s errors in all (list: %s)\n' "$(wc -l < "$B/all-errors.txt")" "$B/all-errors.txt"
