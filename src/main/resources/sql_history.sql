create table SQL_HISTORY
(
    ID            varchar(64) not null primary key,
    SESSION_ID    varchar(128),
    DB_IDENTIFIER varchar(4096),
    EXEC_SQL      clob,
    EXEC_TIME     timestamp   not null,
    TIME_ELAPSED  bigint,
    CLIENT_ID     varchar(64),
    IP_ADDRESS    varchar(64),
    MAC_ADDRESS   varchar(1024)
);
