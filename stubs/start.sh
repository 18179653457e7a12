#!/usr/bin/env bash
# Builds the plug-in and starts the stand-in server (standin.StandInServer) in run/, with the fresh
# jar in run/plugins/ and the stand-in of the platforms' web APIs (standin.WebApiStandIn) on
# 127.0.0.1:8089 answering from stubs/data/accounts.json. A first start writes
# run/plugins/YTCounter/config.yml from stubs/run-config.yml, pointing the plug-in at that stand-in.
# Arguments go to the server: --no-papi starts it without PlaceholderAPI.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B -f stubs/pom.xml install
mvn -q -B package -DskipTests
mkdir -p run/plugins/YTCounter
cp target/ytcounter-1.0.0.jar run/plugins/YTCounter.jar
[ -f run/plugins/YTCounter/config.yml ] || cp stubs/run-config.yml run/plugins/YTCounter/config.yml
cd run
exec java -cp "../stubs/target/ytcounter-stubs-1.0.0.jar:$(cat ../stubs/target/classpath.txt)" \
    standin.StandInServer --web-api 8089 ../stubs/data/accounts.json "$@"
