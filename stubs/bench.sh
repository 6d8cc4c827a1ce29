#!/usr/bin/env bash
# stubs/bench.sh — runs the local bench: starts the stand-in servers of stubs/Bench.java on loopback
# addresses, runs the tests or the app against them, and stops them again.
#   bash stubs/bench.sh test   # the README's test command: stubs up, `mvn test`, stubs down
#   bash stubs/bench.sh app    # the README's start command: stubs up, the app's home page under Robolectric
#                              # (screenshot in target/home.png, visible text printed), stubs down
set -euo pipefail
cd "$(dirname "$0")/.."
B=target/bench
PASS=netcheck-bench
ALL=${M2_REPO:-$HOME/.m2/repository}/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar

start() {
  mkdir -p "$B"
  if [ ! -f "$B/trust.p12" ]; then   # a certificate for every name in stubs/hosts, trusted by the app's JVM
    san=$(grep -v '^#' stubs/hosts | awk '{for (i = 2; i <= NF; i++) printf "dns:%s,", $i}' | sed 's/,$//')
    keytool -genkeypair -keystore "$B/bench.p12" -storetype PKCS12 -storepass $PASS -alias bench -keyalg RSA \
      -keysize 2048 -validity 30 -dname "CN=NetCheck Bench" -ext "SAN=$san" 2>/dev/null
    keytool -exportcert -keystore "$B/bench.p12" -storepass $PASS -alias bench -file "$B/bench.cer" 2>/dev/null
    keytool -importcert -noprompt -keystore "$B/trust.p12" -storetype PKCS12 -storepass $PASS -alias bench \
      -file "$B/bench.cer" 2>/dev/null
  fi
  [ -f "$ALL" ] || mvn -B -ntp -q dependency:resolve
  java -cp "$ALL" stubs/Bench.java stubs "$B/bench.p12" $PASS > "$B/bench.log" 2>&1 &
  echo $! > "$B/pid"
  for _ in $(seq 240); do
    grep -q "bench ready" "$B/bench.log" && return 0
    kill -0 "$(cat "$B/pid")" 2>/dev/null || break
    sleep 0.5
  done
  cat "$B/bench.log"
  return 1
}

stop() { [ -f "$B/pid" ] && kill "$(cat "$B/pid")" 2>/dev/null; rm -f "$B/pid"; }

case "${1:-}" in
  test) start; trap stop EXIT; mvn -B -ntp test ;;
  app)
    command -v ping >/dev/null || apt-get install -y -q iputils-ping
    [ -x /system/bin/ping ] || { mkdir -p /system/bin && ln -sf "$(command -v ping)" /system/bin/ping; }
    start; trap stop EXIT; mvn -B -ntp -q test -Dtest=StartTest -Dsurefire.failIfNoSpecifiedTests=false ;;
  start) start ;;
  stop) stop ;;
  *) echo "usage: bash stubs/bench.sh test|app|start|stop"; exit 2 ;;
esac
