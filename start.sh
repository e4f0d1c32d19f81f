#!/usr/bin/env bash
# Starts the program after the build (mvn -B test): the server replacement from stubs/ on port
# 8080 of this machine (the app's base_url setting), then the launcher under Robolectric.
set -u
cd "$(dirname "$0")"
CP="$(cat target/classpath.txt):target/classes:target/test-classes"
java -cp "$CP" com.alderia.stubserver.ApiServer 8080 &
SERVER=$!
sleep 2
java -Drobolectric.usePreinstrumentedJars=false -cp "$CP" com.alderia.android.StartExample
STATUS=$?
kill $SERVER
exit $STATUS
