#!/usr/bin/env bash
# Private test network for the stand-in TUC devices (TUC devices are hardware; see README).
#   testnet.sh [--outside] COMMAND...  build the network, start the default stand-ins, run COMMAND
#                                      inside the namespace tuc-host (with --outside: here, with
#                                      TUC_NETNS set so that stubs/bin/java starts java inside),
#                                      then remove everything again, also when COMMAND fails.
#   testnet.sh device NS IP [OPTIONS]  add one more stand-in (namespace NS, address IP) and wait for it
#   testnet.sh remove NS               stop that stand-in and delete its namespace
# Must run as root. Nothing leaves the namespaces: the bridge has no port on this machine's interfaces.
set -euo pipefail

HOST_NS=tuc-host
BRIDGE=br0
PREFIX=10.77.0
HOST_IP=$PREFIX.1
ROOT=$(cd "$(dirname "$0")/.." && pwd)
CLASSES=$ROOT/stubs/target/classes
STATE=${TUC_STATE_DIR:-/tmp/tuc-testnet}

# the real java, for stubs/bin/java (surefire points JAVA_HOME at stubs/)
export TUC_JAVA=${TUC_JAVA:-$(readlink -f "$(command -v java)")}
export TUC_NETNS=$HOST_NS TUC_TESTNET=$ROOT/stubs/testnet.sh TUC_HOST_IP=$HOST_IP TUC_STATE_DIR=$STATE
export TUC_LEGACY_IP=$PREFIX.11 TUC_LEGACY_MAC=02:00:00:00:00:11 TUC_LEGACY_NAME="TUC Legacy"
export TUC2_IP=$PREFIX.12 TUC2_MAC=02:00:00:00:00:12 TUC2_NAME="TUC2 Device"

# one namespace with a veth port on the bridge, IPv6 off, a default route through the bridge
add_ns() {
	local ns=$1 ip=$2 port=v${1#tuc-}
	ip netns add "$ns"
	ip -n "$HOST_NS" link add "$port" type veth peer name eth0 netns "$ns"
	ip netns exec "$HOST_NS" sysctl -qw "net.ipv6.conf.$port.disable_ipv6=1"
	ip -n "$HOST_NS" link set "$port" master "$BRIDGE" up
	ip netns exec "$ns" sysctl -qw net.ipv6.conf.all.disable_ipv6=1
	ip -n "$ns" link set lo up
	ip -n "$ns" addr add "$ip/24" brd + dev eth0
	ip -n "$ns" link set eth0 up
	ip -n "$ns" route add default dev eth0
	# a device started again at an address gets a new MAC
	ip -n "$HOST_NS" neigh flush to "$ip"
}

# start a stand-in in its namespace and wait until it says it is ready
start_device() {
	local ns=$1 ip=$2; shift 2
	add_ns "$ns" "$ip"
	mkdir -p "$STATE"
	ip netns exec "$ns" java -cp "$CLASSES" com.braretec.standin.TUCStandIn "$@" > "$STATE/$ns.log" 2>&1 &
	echo $! > "$STATE/$ns.pid"
	for _ in $(seq 100); do
		grep -q ready "$STATE/$ns.log" && return 0
		kill -0 "$(cat "$STATE/$ns.pid")" 2>/dev/null || break
		sleep 0.2
	done
	cat "$STATE/$ns.log" >&2
	echo "stand-in $ns did not start" >&2
	return 1
}

remove_device() {
	local ns=$1 pid
	for pid in $(ip netns pids "$ns" 2>/dev/null); do
		kill "$pid" 2>/dev/null || true
		while kill -0 "$pid" 2>/dev/null; do sleep 0.1; done
	done
	rm -f "$STATE/$ns.pid"
	ip -n "$HOST_NS" link del "v${ns#tuc-}" 2>/dev/null || true
	ip netns del "$ns" 2>/dev/null || true
}

down() {
	for ns in $(ip netns list | awk '$1 ~ /^tuc-/ && $1 != "'$HOST_NS'" {print $1}'); do
		remove_device "$ns"
	done
	ip netns pids "$HOST_NS" 2>/dev/null | xargs -r kill 2>/dev/null || true
	ip netns del "$HOST_NS" 2>/dev/null || true
}

up() {
	down
	rm -rf "$STATE"
	mkdir -p "$STATE" "$CLASSES"
	javac -nowarn -d "$CLASSES" $(find "$ROOT/stubs/src/main/java" -name '*.java')
	ip netns add "$HOST_NS"
	ip -n "$HOST_NS" link set lo up
	ip netns exec "$HOST_NS" sysctl -qw net.ipv6.conf.all.disable_ipv6=1
	# a fixed MAC: otherwise the bridge takes the lowest of its ports and changes it as ports come
	ip -n "$HOST_NS" link add "$BRIDGE" address 02:00:00:00:00:01 type bridge mcast_snooping 0
	ip -n "$HOST_NS" addr add "$HOST_IP/24" brd + dev "$BRIDGE"
	ip -n "$HOST_NS" link set "$BRIDGE" up
	ip -n "$HOST_NS" route add default dev "$BRIDGE"
	start_device tuc-dev1 "$TUC_LEGACY_IP" --mac "$TUC_LEGACY_MAC" --name "$TUC_LEGACY_NAME" \
		--hw-name TUC --hw-rev 102 --fw-name TCP_UART_CONV --fw-rev 302 --image "$STATE/tuc-dev1.img"
	start_device tuc-dev2 "$TUC2_IP" --mac "$TUC2_MAC" --name "$TUC2_NAME" --tuc2 --serial SN0002 \
		--hw-name TUC2 --hw-rev 201 --fw-name TUC2_FW --fw-rev 201 --image "$STATE/tuc-dev2.img"
}

case "${1:-}" in
	device) shift; start_device "$@" ;;
	remove) remove_device "$2" ;;
	"") echo "usage: $0 [--outside] COMMAND... | device NS IP [OPTIONS] | remove NS" >&2; exit 2 ;;
	*)
		outside=false
		if [ "$1" = --outside ]; then outside=true; shift; fi
		trap down EXIT
		up
		if $outside; then "$@"; else ip netns exec "$HOST_NS" "$@"; fi
		;;
esac
