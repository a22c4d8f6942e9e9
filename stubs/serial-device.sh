#!/usr/bin/env bash
# Stand-in for the gateway's RS-232 device, which is not rebuilt: socat makes a pseudo-terminal
# pair, the gateway app opens one end as its serial port and this script writes frames such as
# "T=42C\r\n" into the other end.
#   stubs/serial-device.sh start         pair /tmp/ttyGW0 (the app's port) <-> /tmp/ttyDEV0
#   stubs/serial-device.sh send 42 -7    one frame per value, a second apart
#   stubs/serial-device.sh stop
set -euo pipefail
PORT=${SERIAL_PORT:-/tmp/ttyGW0}
DEVICE=${SERIAL_DEVICE:-/tmp/ttyDEV0}
case "${1:-}" in
  start)
    nohup socat "pty,raw,echo=0,link=$PORT" "pty,raw,echo=0,link=$DEVICE" >/dev/null 2>&1 &
    echo $! > "$DEVICE.pid"
    for _ in $(seq 50); do [ -e "$PORT" ] && [ -e "$DEVICE" ] && break; sleep 0.1; done
    echo "serial port for the app: $PORT (HOST_DEV1 and -Dgnu.io.rxtx.SerialPorts), device end: $DEVICE"
    ;;
  send)
    shift
    for value in "$@"; do
      printf 'T=%sC\r\n' "$value" > "$DEVICE"
      sleep 1
    done
    ;;
  stop)
    kill "$(cat "$DEVICE.pid")" 2>/dev/null || true
    rm -f "$DEVICE.pid"
    ;;
  *)
    echo "usage: $0 start | send VALUE... | stop" >&2
    exit 2
    ;;
esac
