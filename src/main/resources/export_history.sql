create table EXPORT_HISTORY
(
    ID            varchar(64)   not null primary key,
    DB_IDENTIFIER varchar(4096) not null,
    SCHEMA_NAME   varchar(1024),
    OBJECT_NAME   varchar(1024),
    EXPORT_TYPE   varchar(64),
    EXPORT_TIME   timestamp     not null
);
