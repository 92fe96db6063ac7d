#!/bin/bash
# Stops the local Parse backend started by start.sh, and PostgreSQL too if start.sh was the one that started it.
. "$(dirname "${BASH_SOURCE[0]}")/env.sh"
stop_server
if [ -f "$PG_MARK" ]; then
  pg_ctlcluster 15 main stop
  rm -f "$PG_MARK"
fi
