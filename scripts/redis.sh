#!/usr/bin/env bash
# Builds a Redis server (7.4 or later, as Jedis's client-side cache needs) from Debian trixie's
# source package, once, outside the clone, and starts or stops it on 127.0.0.1 with no persistence.
# Usage: scripts/redis.sh start|stop (port: REDIS_PORT, else 6379)
set -euo pipefail
build_directory=/var/tmp/redis-trixie
port=${REDIS_PORT:-6379}

case "${1:-}" in
start)
    if ! ls "$build_directory"/redis-*/src/redis-server >/dev/null 2>&1; then
        uris=$(awk '/^URIs:/ { print $2; exit }' /etc/apt/sources.list.d/debian.sources)
        printf 'Types: deb-src\nURIs: %s\nSuites: trixie\nComponents: main\nSigned-By: /usr/share/keyrings/debian-archive-keyring.gpg\n' \
            "$uris" >/etc/apt/sources.list.d/trixie-src.sources
        apt-get update -q
        mkdir -p "$build_directory"
        cd "$build_directory"
        apt-get source --download-only --tar-only redis
        tar -xf redis_*.orig.tar.*
        make -C redis-*/ -j2 BUILD_TLS=no >make.log
    fi
    server=$(ls "$build_directory"/redis-*/src/redis-server | head -n 1)
    "$server" --bind 127.0.0.1 --port "$port" --save '' --appendonly no --daemonize yes \
        --logfile "$build_directory/redis-$port.log"
    for attempt in $(seq 50); do
        "$(dirname "$server")/redis-cli" -p "$port" ping >/dev/null 2>&1 && exit 0
        sleep 0.2
    done
    echo "redis-server did not answer on port $port" >&2
    exit 1
    ;;
stop)
    "$(ls "$build_directory"/redis-*/src/redis-cli | head -n 1)" -p "$port" shutdown nosave || true
    ;;
*)
    echo "usage: $0 start|stop" >&2
    exit 2
    ;;
esac
