#!/bin/bash
# Starts the local Parse backend (stand-in for the app's hosted server): PostgreSQL 15 + PostGIS, then
# parse-server on 127.0.0.1:1337/parse with the cloud code in cloud/main.js, then the config values the app reads.
# Safe to run again: what already runs is left as it is.
set -e
. "$(dirname "${BASH_SOURCE[0]}")/env.sh"
cd "$DIR"
[ -d node_modules/parse-server ] || npm ci --no-audit --no-fund
ensure_pg
ensure_db
# Files (pictures) are kept in files/ here.
# fd 3 is closed so that the server does not keep a lock held by whoever started it.
# The Facebook and Twitter stand-ins (social/services.js) run inside parse-server as its middleware;
# the Facebook one also answers https on 127.0.0.1:1443 with a certificate made here once (the test
# JVM trusts it: pom.xml). The apps they know are the app's own (res/values/strings.xml).
[ -f social/tls.p12 ] || keytool -genkeypair -alias local -keyalg RSA -keysize 2048 -dname CN=127.0.0.1 \
  -ext SAN=ip:127.0.0.1 -validity 3650 -storetype PKCS12 -keystore social/tls.p12 -storepass spray-local 2>/dev/null
export FACEBOOK_APP_ID=000000000000000 TWITTER_CONSUMER=local-twitter-consumer-key:local-twitter-consumer-secret
if ! server_running; then
  setsid node node_modules/parse-server/bin/parse-server \
    --appId "$APP_ID" --masterKey "$MASTER_KEY" \
    --databaseURI "postgres://$DB_USER:$DB_PASSWORD@127.0.0.1:5432/$DB" \
    --cloud "$DIR/cloud/main.js" --serverURL "$SERVER_URL" --filesAdapter @parse/fs-files-adapter \
    --host 127.0.0.1 --port 1337 --mountPath /parse \
    --allowClientClassCreation true --enforcePrivateUsers false --allowCustomObjectId true --logsFolder "$DIR/logs" \
    --middleware "$DIR/social/services.js" --auth "{\"facebook\":{\"module\":\"$DIR/social/auth-facebook.js\",
      \"serviceURL\":\"http://127.0.0.1:1337/facebook/\"},\"twitter\":{\"module\":\"$DIR/social/auth-twitter.js\",
      \"serviceURL\":\"http://127.0.0.1:1337/twitter/\"}}" \
    >"$LOG_FILE" 2>&1 </dev/null 3>&- &
  echo $! >"$PID_FILE"
fi
for i in $(seq 1 60); do
  curl -sf -H "X-Parse-Application-Id: $APP_ID" "$SERVER_URL/health" >/dev/null && break
  if ! server_running || [ "$i" = 60 ]; then
    echo "parse-server gave no healthy /health answer (it exited, or 60 s passed); end of $LOG_FILE:" >&2
    grep -v DeprecationWarning "$LOG_FILE" | tail -n 30 >&2
    stop_server
    exit 1
  fi
  sleep 1
done
# Config read by SplashActivity: spray lifetime in ms (RoomUtils keeps a spray 24 h), the lowest
# versionCode allowed to run (the app's is 1), the most nearest people a spray can go to (the radar wheel's 99).
curl -sf -X PUT -H "X-Parse-Application-Id: $APP_ID" -H "X-Parse-Master-Key: $MASTER_KEY" \
  -H 'Content-Type: application/json' "$SERVER_URL/config" \
  -d '{"params":{"KeepSpraysInterval":86400000,"MinAndroidVersion":1,"NearestPeopleCountToSendSprayTo":99}}' >/dev/null
# The app's support team user (spray_support_team_id in res/values/config.xml), who greets each new
# user; kept if it exists already.
curl -s -X POST -H "X-Parse-Application-Id: $APP_ID" -H "X-Parse-Master-Key: $MASTER_KEY" \
  -H 'Content-Type: application/json' "$SERVER_URL/users" \
  -d "{\"objectId\":\"SprayTeam0\",\"username\":\"spray-team\",\"password\":\"$(head -c 18 /dev/urandom | base64)\",\"displayName\":\"Spray Team\"}" >/dev/null
echo "parse-server running at $SERVER_URL (pid $(cat "$PID_FILE"), log $LOG_FILE)"
