#!/bin/bash
# Wipes the local Parse backend's data: drops and recreates the database (so no stale class schema stays in
# parse-server's cache), with the server stopped meanwhile; restarts the server if it was running.
set -e
. "$(dirname "${BASH_SOURCE[0]}")/env.sh"
was_running=no
server_running && was_running=yes
stop_server
ensure_pg
psql_admin -v db="$DB" <<'SQL'
SELECT format('DROP DATABASE IF EXISTS %I WITH (FORCE)', :'db') \gexec
SQL
ensure_db
[ "$was_running" = yes ] && bash "$DIR/start.sh"
exit 0
