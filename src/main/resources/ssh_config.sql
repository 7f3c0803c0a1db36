create table SSH_CONFIG
(
    DB_CFG_ID      varchar(64) not null primary key,
    SSH_HOST       varchar(1024),
    SSH_PORT       int,
    SSH_USER       varchar(255),
    AUTH_TYPE      varchar(32),
    SSH_PASSWORD   varchar(4096),
    KEY_PATH       varchar(4096),
    KEY_PASSPHRASE varchar(4096),
    ENABLED        varchar(1) default '1'
);
