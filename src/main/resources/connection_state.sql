create table CONNECTION_STATE
(
    DB_IDENTIFIER varchar(4096) not null,
    CLIENT_ID     varchar(64)   not null,
    LAST_SCHEMA   varchar(1024),
    primary key (DB_IDENTIFIER, CLIENT_ID)
);
