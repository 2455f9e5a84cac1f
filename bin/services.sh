#!/usr/bin/env bash
# Installs (when missing) and starts MariaDB and Redis, and creates the globex database and user.
set -euo pipefail
if ! dpkg -s mariadb-server redis-server >/dev/null 2>&1; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server redis-server >/dev/null
fi
mysqladmin ping >/dev/null 2>&1 || service mariadb start
redis-cli ping >/dev/null 2>&1 || service redis-server start || true
for i in $(seq 1 30); do
    mysqladmin ping >/dev/null 2>&1 && redis-cli ping >/dev/null 2>&1 && break
    sleep 1
done
mysql -e "CREATE DATABASE IF NOT EXISTS globex CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'globex'@'127.0.0.1' IDENTIFIED BY 'globex';
CREATE USER IF NOT EXISTS 'globex'@'localhost' IDENTIFIED BY 'globex';
GRANT ALL ON globex.* TO 'globex'@'127.0.0.1';
GRANT ALL ON globex.* TO 'globex'@'localhost';"
