#!/usr/bin/env bash
# Developer aid: compiles every source file (main, stubs, generated R) into a scratch folder,
# ignoring pom.xml's exclude list, and prints javac's errors. Args: optional grep filter for paths.
set -u
cd "$(dirname "$0")/.."
out=$(mktemp -d)
[ -s target/cp.txt ] || mvn -q -B -o dependency:build-classpath -Dmdep.outputFile=target/cp.txt >/dev/null
find src/main/java stubs/java target/generated-sources/r -name '*.java' > "$out/files"
javac -nowarn -Xmaxerrs 100000 -encoding UTF-8 --release 17 -proc:none -d "$out/classes" \
  -cp "$(cat target/cp.txt):target/aar-classes" @"$out/files" > "$out/log" 2>&1
if [ $# -gt 0 ]; then grep -E "$1" "$out/log" | grep -E '\.java:[0-9]+: error' ; else grep -E '\.java:[0-9]+: error' "$out/log"; fi
echo "total errors: $(grep -cE '\.java:[0-9]+: error' "$out/log")  (full log: $out/log)"
