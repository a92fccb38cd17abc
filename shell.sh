#!/bin/sh
# Starts the command shell of the stand-in host with stubs/ and every joined part on the classpath.
# Usage: ./shell.sh [command files...]   (then reads commands from standard input)
cd "$(dirname "$0")"
modules=$(sed -n 's:.*<module>\(.*\)</module>.*:\1:p' pom.xml)
for m in $modules; do
  [ -f "$m/target/classpath.txt" ] || { mvn -q -DskipTests install >&2 || exit 1; break; }
done
cp=""
# each part once (its classes), so a part's metadata is not read twice through its jar
for m in $modules; do cp="$cp:$m/target/classes:$(tr ':' '\n' < $m/target/classpath.txt | grep -v "^$PWD/" | tr '\n' ':')"; done
exec java -cp "${cp#:}" host.Shell "$@"
