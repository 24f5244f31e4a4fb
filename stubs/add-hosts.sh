#!/usr/bin/env bash
# Points the hostnames the code names (stubs/hosts) at this machine, where the replacement server
# answers: one /etc/hosts line each, added once. Needs root.
set -euo pipefail
while read -r host; do
  if [ -n "$host" ] && ! grep -qE "^127\.0\.0\.1[[:space:]]+$host\$" /etc/hosts; then
    echo "127.0.0.1 $host" >> /etc/hosts
  fi
done < "$(dirname "$0")/hosts"
