#!/usr/bin/env bash
# Builds the framework and the example application, then starts bxm.Main on the example
# (stop it with Ctrl-C), or with "host" runs the example host class on three JSON requests.
set -euo pipefail
cd "$(dirname "$0")"
(cd .. && mvn -q -B package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/classpath.txt)
cp="../target/classes:$(cat ../target/classpath.txt)"
mkdir -p app-home/hello/classes target
javac -source 8 -target 8 -nowarn -encoding UTF-8 -cp "$cp" -d app-home/hello/classes $(find app-home/hello/src -name '*.java')
if [ "${1:-}" = host ]; then
  javac -source 8 -target 8 -nowarn -encoding UTF-8 -cp "$cp" -d target src/example/ExampleHost.java
  req() { echo "{\"header\":{\"application\":\"hello\",\"service\":\"HelloService\",\"operation\":\"$1\"},\"HelloIn\":{\"name\":\"world\"}}"; }
  exec java -cp "target:$cp" example.ExampleHost bxm-instance.xml app-home "$(req sayHello)" "$(req greetTwice)" "$(req noSuchOperation)"
fi
exec java -cp "$cp" bxm.Main bxm-instance.xml app-home
