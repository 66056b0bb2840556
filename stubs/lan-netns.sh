#!/usr/bin/env bash
# The LAN scanner's test network, made by the run itself (as root, with iproute2): network
# namespace gn-lan holds the app's side (veth 10.77.0.1/24), gn-peer a test host at 10.77.0.2, and
# gn-nolan has loopback only. stubs/netns/bin/java starts a test JVM inside one of them. The scans
# reach nothing beyond these namespaces.
set -euo pipefail
if ! ip netns list | grep -qw gn-lan; then
    ip netns add gn-lan
    ip netns add gn-peer
    ip link add gn-lan0 type veth peer name gn-peer0
    ip link set gn-lan0 netns gn-lan
    ip link set gn-peer0 netns gn-peer
    ip -n gn-lan addr add 10.77.0.1/24 dev gn-lan0
    ip -n gn-peer addr add 10.77.0.2/24 dev gn-peer0
    for ns in gn-lan gn-peer; do
        ip -n "$ns" link set lo up
    done
    ip -n gn-lan link set gn-lan0 up
    ip -n gn-peer link set gn-peer0 up
fi
if ! ip netns list | grep -qw gn-nolan; then
    ip netns add gn-nolan
    ip -n gn-nolan link set lo up
fi
