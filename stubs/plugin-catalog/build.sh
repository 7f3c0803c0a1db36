#!/bin/sh
# Builds the stand-in plugin jar (mariadb-url-parser.jar) that catalog.json offers, from src/.
# Usage: stubs/plugin-catalog/build.sh [folder or classpath of SQLife's compiled classes]
set -e
here=$(cd "$(dirname "$0")" && pwd)
classes=${1:-$here/../../target/classes}
out=$(mktemp -d)
"${JAVA_HOME:+$JAVA_HOME/bin/}javac" -d "$out" -cp "$classes" "$here"/src/sqlife/stub/plugin/*.java
cp -r "$here/src/META-INF" "$out/"
"${JAVA_HOME:+$JAVA_HOME/bin/}jar" --create --file "$here/mariadb-url-parser.jar" -C "$out" .
rm -rf "$out"
echo "$here/mariadb-url-parser.jar"
