#!/usr/bin/env bash
# Starts the Eitri API stand-in (server.py) on 127.0.0.1:443 with a certificate for api.eitri.tech,
# restarting it if it runs already, and waits until it answers. Usage: start.sh <work folder>
# The work folder gets the certificate, its key, a trust store (the JDK's CAs plus this certificate,
# password changeit) that the tests use as javax.net.ssl.trustStore and the log. The pid goes to one file that
# every checkout's start uses, $TMPDIR/eitri-api-stand-in.pid.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
work=${1:-$here/../../target/stub-api}
mkdir -p "$work"
if [ ! -f "$work/truststore.p12" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=api.eitri.tech" \
    -addext "subjectAltName=DNS:api.eitri.tech" \
    -keyout "$work/key.pem" -out "$work/cert.pem" 2>/dev/null
  java_home=$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")
  keytool -importkeystore -noprompt -srckeystore "$java_home/lib/security/cacerts" -srcstorepass changeit \
    -destkeystore "$work/truststore.p12" -deststoretype PKCS12 -deststorepass changeit >/dev/null 2>&1
  keytool -importcert -noprompt -alias eitri-api-stand-in -file "$work/cert.pem" \
    -keystore "$work/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi
# Only one stand-in can hold the port: stop the one the previous start recorded, from this checkout or another,
# if that pid is still a stand-in (a pid can be reused by another process).
pid_file=${TMPDIR:-/tmp}/eitri-api-stand-in.pid
old=$(cat "$pid_file" 2>/dev/null || true)
if [ -n "$old" ] && grep -q "api-server/server.py" "/proc/$old/cmdline" 2>/dev/null && kill "$old" 2>/dev/null; then
  sleep 0.5
fi
nohup python3 "$here/server.py" 127.0.0.1 443 "$here/data.json" "$work/cert.pem" "$work/key.pem" \
  >"$work/server.log" 2>&1 &
pid=$!
echo "$pid" >"$pid_file"
for _ in $(seq 1 50); do
  if kill -0 "$pid" 2>/dev/null && (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then
    echo "Eitri API stand-in listening on https://api.eitri.tech (127.0.0.1:443)"
    exit 0
  fi
  sleep 0.2
done
echo "the Eitri API stand-in did not start; see $work/server.log" >&2
exit 1
