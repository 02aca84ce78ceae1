#!/usr/bin/env bash
# Starts the real Apache Ignite 3.1.0 node from Maven Central (ignite-runner), not a stand-in:
# one node "node1" with its client connector on 127.0.0.1:10800, then initialises its cluster.
# Stop it with: kill "$(cat target/ignite-node/node.pid)"
set -euo pipefail
cd "$(dirname "$0")/.."
dir=target/ignite-node
mkdir -p "$dir"
mvn -q -B dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile="$dir/classpath"
# The node rewrites its config file in place, so it gets a fresh copy each start.
echo 'ignite { network.port: 3344, clientConnector.port: 10800, rest.port: 10300 }' > "$dir/ignite-config.conf"

opens=""
for pkg in java.lang java.lang.invoke java.lang.reflect java.io java.nio java.math java.util jdk.internal.misc sun.nio.ch; do
    opens="$opens --add-opens java.base/$pkg=ALL-UNNAMED"
done
# shellcheck disable=SC2086
java $opens -Dio.netty.tryReflectionSetAccessible=true -cp "$(cat "$dir/classpath")" \
    org.apache.ignite.internal.app.IgniteRunner --node-name node1 \
    --config-path "$dir/ignite-config.conf" --work-dir "$dir/work" > "$dir/node.log" 2>&1 &
pid=$!
echo $pid > "$dir/node.pid"

rest=http://127.0.0.1:10300/management/v1
until curl -sf "$rest/node/state" > /dev/null; do
    kill -0 $pid 2> /dev/null || { echo "The node stopped, see $dir/node.log" >&2; exit 1; }
    sleep 1
done
curl -sf -X POST "$rest/cluster/init" -H 'Content-Type: application/json' \
    -d '{"metaStorageNodes":["node1"],"clusterName":"ignite-mcp"}' || true
until curl -sf "$rest/node/state" | grep -q STARTED; do sleep 1; done
echo "Ignite node started on 127.0.0.1:10800 (log: $dir/node.log)"
