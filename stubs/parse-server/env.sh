# Local Parse backend (stand-in for the app's hosted server): settings and helpers shared by start.sh, stop.sh, reset.sh.
DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
DB=${SPRAY_DB:-spray}; DB_USER=spray; DB_PASSWORD=spray
APP_ID=spray; MASTER_KEY=spray-master
SERVER_URL=http://127.0.0.1:1337/parse
PID_FILE="$DIR/server.pid"; LOG_FILE="$DIR/server.log"; PG_MARK="$DIR/pg-started"

psql_admin() { PGOPTIONS="-c client_min_messages=warning" runuser -u postgres -- psql -X -q -v ON_ERROR_STOP=1 "$@"; }

# Starts PostgreSQL 15 unless it runs; marks that we started it so stop.sh stops it again.
ensure_pg() {
  pg_ctlcluster 15 main status >/dev/null 2>&1 && return 0
  pg_ctlcluster 15 main start && touch "$PG_MARK"
}

# Creates the role and the database (with PostGIS) when absent.
ensure_db() {
  psql_admin -v role="$DB_USER" -v pw="$DB_PASSWORD" -v db="$DB" <<'SQL'
SELECT format('CREATE ROLE %I LOGIN PASSWORD %L', :'role', :'pw')
  WHERE NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = :'role') \gexec
SELECT format('CREATE DATABASE %I OWNER %I', :'db', :'role')
  WHERE NOT EXISTS (SELECT 1 FROM pg_database WHERE datname = :'db') \gexec
SQL
  psql_admin -d "$DB" -c 'create extension if not exists postgis'
}

server_running() { [ -f "$PID_FILE" ] && kill -0 "$(cat "$PID_FILE")" 2>/dev/null; }

stop_server() {
  if server_running; then
    local pid; pid="$(cat "$PID_FILE")"
    kill "$pid"
    for _ in $(seq 1 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.2; done
    kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
  fi
  rm -f "$PID_FILE"
}
