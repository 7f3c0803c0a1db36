create table DB_CONFIG
(
    ID            varchar(64)   not null primary key,
    DB_NAME       varchar(255)  not null,
    DB_CATALOG    varchar(255),
    DB_TYPE       varchar(32)   not null,
    DB_HOST       varchar(2048),
    DB_PORT       int,
    DB_SID        varchar(2048) default '' not null,
    DB_USER       varchar(255),
    DB_PWD        varchar(4096),
    DB_SAVE_PWD   varchar(8),
    DB_KEEP_ALIVE int           default 0,
    DB_OPT        clob,
    LAST_SCHEMA   varchar(1024)
);
