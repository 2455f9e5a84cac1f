#!/usr/bin/env bash
# Starts MariaDB and Redis, the ActiveMQ broker, GreenMail SMTP, the manager and PAY3 stand-ins,
# then the program. Ctrl-C stops them all.
set -euo pipefail
cd "$(dirname "$0")/.."
bash bin/services.sh
mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/test-classes:target/classes:$(cat target/classpath.txt)"
mkdir -p target/logs
trap 'kill $(jobs -p) 2>/dev/null' EXIT
java -cp "$CP" bin/Broker.java tcp://127.0.0.1:61616 > target/logs/broker.log 2>&1 &
java -Dgreenmail.setup.test.all -Dgreenmail.hostname=127.0.0.1 -Dgreenmail.auth.disabled -Dgreenmail.api.port=8025 -cp "$CP" \
    com.icegreen.greenmail.standalone.GreenMailStandaloneRunner > target/logs/smtp.log 2>&1 &
until (exec 3<>/dev/tcp/127.0.0.1/61616) 2>/dev/null; do sleep 1; done
java -cp "$CP" stubs.ManagerStandIn tcp://127.0.0.1:61616 > target/logs/manager.log 2>&1 &
java -cp "$CP" stubs.Pay3StandIn 8091 > target/logs/pay3.log 2>&1 &
java -jar target/globex-1.0.0.jar "$@"
