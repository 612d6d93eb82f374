#!/bin/sh
# Builds the example, then, inside stubs/netns/run, starts the stand-in server and two example
# clients, alice and bob, in one room; bob leaves first. Full output: target/example-<user>.out/.log.
set -e
cd "$(dirname "$0")/.."
if [ -z "$EXAMPLE_IN_NETNS" ]; then
  mkdir -p target
  mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/example.cp \
    -Dmdep.includeScope=test > target/example-build.log 2>&1 || { cat target/example-build.log; exit 1; }
  EXAMPLE_IN_NETNS=1 exec stubs/netns/run sh example/run.sh
fi
CP=target/classes:target/test-classes:target/androidx-monitor/classes.jar:$(cat target/example.cp)
node stubs/server/server.js --port 0 > target/example-server.log 2>&1 & SERVER=$!
until grep -q '^listening on' target/example-server.log; do sleep 0.2; done
PORT=$(sed -n 's/^listening on //p' target/example-server.log)
example() {
  java -cp "$CP" -Drobolectric.usePreinstrumentedJars=false -Dexample.room=example \
    -Dsg.com.norreto.skylink.appServer="http://127.0.0.1:$PORT/api/" -Dexample.user="$1" -Dexample.seconds="$2" \
    org.junit.runner.JUnitCore sg.com.norreto.skylink.example.ExampleLauncher 2> "target/example-$1.log" |
    tee "target/example-$1.out" | sed -un 's/^\.*\(\['"$1"'\] .*\)/\1/p'
  grep -q '^OK (' "target/example-$1.out" || echo "[$1] FAILED: see target/example-$1.out"
}
example alice 45 & ALICE=$!
sleep 5
example bob 25
wait $ALICE
kill $SERVER
