#!/bin/bash
# Starts the game in MicroEmulator's window, a 360x640 touch phone whose accelerometer reads
# "x y z" lines from this terminal. Options before the phone name go to java (-D...).
# With a phone name (./run.sh host, ./run.sh guest) the phone keeps record stores of its own
# and joins the emulated Bluetooth of this machine (see README).
cd "$(dirname "$0")" || exit 1
[ -f target/classpath.txt ] || mvn -q -B package -DskipTests || exit 1
JOPTS=""
while [ $# -gt 0 ] && [ "${1#-}" != "$1" ]; do JOPTS="$JOPTS $1"; shift; done
ID=""
if [ -n "$1" ]; then
	ID="--id $1"
	PORT=${BT_REGISTRY_PORT:-8090}
	ADDRESS=$(printf '%012X' "$(echo "$1" | cksum | cut -d' ' -f1)")
	JOPTS="$JOPTS -Dbluecove.emu.rmiRegistryHost=localhost -Dbluecove.emu.rmiRegistryPort=$PORT"
	JOPTS="$JOPTS -Dbluecove.deviceAddress=$ADDRESS"
	# the emulated Bluetooth shared by the phones of this machine: started by the first one
	if ! (echo > /dev/tcp/localhost/$PORT) 2>/dev/null; then
		nohup java -cp "$(cat target/classpath.txt)" com.intel.bluetooth.rmi.Server --port $PORT >/dev/null 2>&1 &
		sleep 2
	fi
fi
exec java -Dmicroedition.sensor.version=1.0 -Dcom.nokia.mid.imei=490154203237518 -Dbluecove.stack=emulator $JOPTS \
	-cp "target/classes:$(cat target/classpath.txt)" \
	org.microemu.app.Main $ID --resizableDevice 360 640 cc.jmap.games.ParatrooperMidlet
