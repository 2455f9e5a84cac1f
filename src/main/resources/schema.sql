-- Tables that no @Entity class maps: the trading platform's reporting tables (MT4 / MT5) and the
-- risk rule tables that the mapper SQL reads. Only the columns that the mapper SQL uses.

CREATE TABLE IF NOT EXISTS mt4_users (
    login BIGINT NOT NULL PRIMARY KEY,
    name VARCHAR(128),
    leverage INT,
    balance DOUBLE NOT NULL DEFAULT 0,
    credit DOUBLE NOT NULL DEFAULT 0,
    equity DOUBLE NOT NULL DEFAULT 0,
    margin DOUBLE NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS mt4_trades (
    ticket BIGINT NOT NULL PRIMARY KEY,
    login BIGINT NOT NULL,
    symbol VARCHAR(32),
    cmd INT NOT NULL,
    close_time DATETIME NOT NULL DEFAULT '1970-01-01 00:00:00',
    close_price DOUBLE NOT NULL DEFAULT 0,
    profit DOUBLE NOT NULL DEFAULT 0,
    comment VARCHAR(64),
    KEY idx_mt4_trades_login (login)
);

CREATE TABLE IF NOT EXISTS mt5_users (
    login BIGINT NOT NULL PRIMARY KEY,
    name VARCHAR(128),
    leverage INT
);

CREATE TABLE IF NOT EXISTS mt5_accounts (
    login BIGINT NOT NULL PRIMARY KEY,
    balance DOUBLE NOT NULL DEFAULT 0,
    credit DOUBLE NOT NULL DEFAULT 0,
    equity DOUBLE NOT NULL DEFAULT 0,
    margin DOUBLE NOT NULL DEFAULT 0,
    floating DOUBLE NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS mt5_deals (
    deal BIGINT NOT NULL PRIMARY KEY,
    login BIGINT NOT NULL,
    action INT NOT NULL,
    time DATETIME NOT NULL,
    profit DOUBLE NOT NULL DEFAULT 0,
    comment VARCHAR(64),
    KEY idx_mt5_deals_login (login)
);

CREATE TABLE IF NOT EXISTS mt5_positions (
    position BIGINT NOT NULL PRIMARY KEY,
    login BIGINT NOT NULL,
    symbol VARCHAR(32),
    KEY idx_mt5_positions_login (login)
);

CREATE TABLE IF NOT EXISTS risk_close_trade (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    platform VARCHAR(8) NOT NULL,
    group_type BIGINT,
    margin_level DECIMAL(10, 2) NOT NULL
);

CREATE TABLE IF NOT EXISTS risk_leverage_rule (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    platform VARCHAR(8) NOT NULL,
    login_type BIGINT,
    min_equity DECIMAL(20, 2) NOT NULL DEFAULT 0,
    leverage INT NOT NULL
);

CREATE TABLE IF NOT EXISTS risk_group_type_login_rule (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    login BIGINT NOT NULL,
    platform VARCHAR(8) NOT NULL,
    group_type BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS risk_group_type_group_rule (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    group_code VARCHAR(64) NOT NULL,
    platform VARCHAR(8) NOT NULL,
    group_type BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS risk_revoke_credit_rule_login (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    login BIGINT NOT NULL,
    platform VARCHAR(8) NOT NULL,
    ratio DECIMAL(10, 2) NOT NULL
);
