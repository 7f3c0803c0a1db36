create table FAV_SCHEMA
(
    DB_IDENTIFIER varchar(4096) not null,
    SCHEMA_NAME   varchar(1024) not null,
    primary key (DB_IDENTIFIER, SCHEMA_NAME)
);
