#!/bin/sh
# Builds and runs the tests. Everything is fetched first, online; the tests then run offline in a
# network namespace of their own with loopback only, so that no test packet leaves the machine.
set -e
cd "$(dirname "$0")"
command -v tcpdump >/dev/null || { apt-get update -qq && apt-get install -y -qq tcpdump; }
mvn -B -q test -Dtest=None -Dsurefire.failIfNoSpecifiedTests=false
exec unshare -n sh -c 'ip link set lo up && ip link set lo multicast on &&
    ip route add 224.0.0.0/4 dev lo && mvn -o -B test "$@"' sh "$@"
