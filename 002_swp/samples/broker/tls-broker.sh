#!/usr/bin/env bash
# Makes a self-signed test certificate for this machine (localhost, 127.0.0.1 and mqtt.example)
# under tls/ in the repository root, unless it is there, and starts Mosquitto with the TLS
# listener of mosquitto-tls.conf (port 8883) unless that certificate is served there already.
# tls/truststore.jks (password changeit) is what a client's javax.net.ssl.trustStore names;
# tls/server.jks holds the key for brokers that read a Java key store.
set -euo pipefail
cd "$(dirname "$0")/../../.."
mkdir -p tls
if [ ! -f tls/truststore.jks ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=localhost" \
    -addext "subjectAltName=DNS:localhost,DNS:mqtt.example,DNS:mqtt-ws.example,IP:127.0.0.1" \
    -keyout tls/server.key -out tls/server.crt 2>/dev/null
  # a throwaway test key; Mosquitto started as root reads it as the user mosquitto
  chmod 644 tls/server.key
  openssl pkcs12 -export -in tls/server.crt -inkey tls/server.key -name server \
    -passout pass:changeit -out tls/server.p12
  keytool -importkeystore -noprompt -srckeystore tls/server.p12 -srcstoretype PKCS12 \
    -srcstorepass changeit -destkeystore tls/server.jks -deststoretype JKS -deststorepass changeit 2>/dev/null
  keytool -importcert -noprompt -alias server -file tls/server.crt \
    -keystore tls/truststore.jks -storetype JKS -storepass changeit 2>/dev/null
fi
fingerprint() { openssl x509 -noout -fingerprint -sha256; }
served() { openssl s_client -connect 127.0.0.1:8883 </dev/null 2>/dev/null | fingerprint 2>/dev/null; }
mine=$(fingerprint < tls/server.crt)
if [ "$(served)" != "$mine" ]; then
  # a listener of another checkout serves another certificate
  pkill -f "mosquitto -c 002_swp/samples/broker/mosquitto-tls.conf" && sleep 1 || true
  nohup mosquitto -c 002_swp/samples/broker/mosquitto-tls.conf > tls/mosquitto.log 2>&1 &
  for _ in $(seq 20); do [ "$(served)" = "$mine" ] && break; sleep 0.5; done
fi
[ "$(served)" = "$mine" ]
