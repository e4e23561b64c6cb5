#!/usr/bin/env bash
# Runs a command with the stand-in of the town's servers (TownServer.java) up on 127.0.0.1:443, then stops it.
# Makes its self-signed certificate, trust store, hosts file and security properties under target/town (never
# committed); the build's tests and start read them through surefire's argLine. Usage: bash stubs/town/serve.sh COMMAND...
# TOWN_IP (default 127.0.0.1) names the loopback address it listens on.
set -e
cd "$(dirname "$0")/../.."
town=target/town
mkdir -p "$town"
if [ ! -f "$town/trust.jks" ]; then
	keytool -genkeypair -alias town -keyalg RSA -keysize 2048 -validity 3650 -dname CN=town-stand-in \
		-ext SAN=dns:api.service-host.example,dns:api.town-services.example \
		-keystore "$town/town.jks" -storepass changeit -keypass changeit
	keytool -exportcert -rfc -alias town -keystore "$town/town.jks" -storepass changeit -file "$town/town.cer"
	keytool -importcert -noprompt -alias town -file "$town/town.cer" -keystore "$town/trust.jks" -storepass changeit
fi
echo "${TOWN_IP:=127.0.0.1} api.service-host.example api.town-services.example" > "$town/hosts"
# no failed lookup is kept: tests make the town unreachable, then reachable again
echo networkaddress.cache.negative.ttl=0 > "$town/java.security"
rm -rf "$town/data" && cp -r stubs/town/data "$town/data"
# the town serves the configuration that the app bundles
mkdir -p "$town/data/configurations" && cp src/main/assets/syvicol-DeviceConfiguration.json "$town/data/configurations/syvicol.json"
java stubs/town/TownServer.java "$town/data" "$town/town.jks" "$TOWN_IP" > "$town/server.log" 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for i in $(seq 100); do
	(exec 3<>/dev/tcp/$TOWN_IP/443) 2>/dev/null && break
	kill -0 $server 2>/dev/null || { cat "$town/server.log"; exit 1; }
	sleep 0.2
done
"$@"
