create table SHARED_HISTORY
(
    ID              varchar(64) not null primary key,
    SESSION_ID      varchar(128),
    DB_IDENTIFIER   varchar(4096),
    SHARED_PATH     varchar(255),
    SHARED_SQL      clob,
    SHARED_DURATION varchar(64),
    SHARED_FORMAT   varchar(64),
    SHARED_RANGE    varchar(16),
    SHARE_TIME      timestamp,
    EXPIRE_TIME     timestamp
);
