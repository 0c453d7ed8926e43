#!/usr/bin/env bash
# Starts everything on this machine: builds if needed, makes the token stand-in's key files and an app.home with its
# config/transport.properties on first run, starts the regulator stand-in (stubs/regulator) on 127.0.0.1, then the
# transport module; stops both on exit.  Usage: ./run.sh [RUN_DIR]   (default: run/)
set -euo pipefail
cd "$(dirname "$0")"
RUN=$(mkdir -p "${1:-run}" && cd "${1:-run}" && pwd)
PORT=${REGULATOR_PORT:-8190}
if [ ! -f target/cp.txt ] || [ ! -d target/test-classes ]; then
    mvn -B -q -DskipTests test-compile dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/cp.txt
fi
CP="target/test-classes:target/classes:$(cat target/cp.txt)"
HOME_DIR="$RUN/home"
KEYS="$RUN/regulator"
if [ ! -f "$KEYS/rsa.p12" ]; then
    java -cp "$CP" ru.branora.stub.token.MakeStandIn "$KEYS"
fi
if [ ! -f "$HOME_DIR/config/transport.properties" ]; then
    mkdir -p "$HOME_DIR/config"
    cat > "$HOME_DIR/config/transport.properties" <<PROPS
regulator.url=http://127.0.0.1:$PORT
crypto.mode=file
rsa.library.path=$KEYS/rsa.p12
gost.pkcs11.library.path=$KEYS/gost.p12
crypto.lib.pki.keystorePassword=changeit
crypto.lib.pki.keyPassword=changeit
crypto.lib.gost.keystorePassword=changeit
crypto.lib.gost.keyPassword=changeit
notify.telegram.api.url=http://127.0.0.1:$PORT/telegram
notify.telegram.bot.token=stand-in-bot
notify.telegram.chat.id=1
PROPS
fi
java -cp "$CP" ru.branora.stub.regulator.RegulatorServer "$PORT" "$KEYS" &
REGULATOR=$!
trap 'kill $REGULATOR ${APP:-} 2>/dev/null || true' EXIT INT TERM
java -Dapp.home="$HOME_DIR" -cp "target/classes:$(cat target/cp.txt)" ru.branora.transport.backbone.TransportApplication &
APP=$!
wait $APP
