#!/usr/bin/env bash
# Runs the command given as arguments against dynalite, an in-memory implementation of the DynamoDB API
# that stands in for DynamoDB here: installs it when missing, starts it on 127.0.0.1:$DYNALITE_PORT
# (default 4567), points the project's client at it, and stops it when the command ends.
set -eu
cd "$(dirname "$0")"
port=${DYNALITE_PORT:-4567}
[ -x .dynalite/node_modules/.bin/dynalite ] || npm install --no-audit --no-fund --prefix .dynalite dynalite@4.0.0 >&2
.dynalite/node_modules/.bin/dynalite --host 127.0.0.1 --port "$port" >/dev/null &
pid=$!
trap 'kill $pid 2>/dev/null' EXIT
until (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; do
    kill -0 $pid 2>/dev/null || { echo "dynalite did not start" >&2; exit 1; }
    sleep 0.2
done
export DYNAMO_ENDPOINT="http://127.0.0.1:$port" AWS_REGION=${AWS_REGION:-us-east-1}
export AWS_ACCESS_KEY_ID=local AWS_SECRET_ACCESS_KEY=local AWS_JAVA_V1_DISABLE_DEPRECATION_ANNOUNCEMENT=true
"$@"
