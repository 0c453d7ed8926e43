#!/usr/bin/env bash
# Stand-in for the service utility: sends one management command (version, pid, isdownloaded, update, probe.<name>,
# stop) to the program's TLS management port on 127.0.0.1 with the client certificate that the port trusts.
# Usage: stubs/manage/send.sh COMMAND [PORT]
cd "$(dirname "$0")"
echo "$1" | openssl s_client -quiet -connect "127.0.0.1:${2:-8192}" -cert client.crt -key client.key 2>/dev/null
