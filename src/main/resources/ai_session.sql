create table AI_SESSION
(
    ID                 varchar(36) not null primary key,
    TITLE              varchar(500),
    DB_IDENTIFIER      varchar(200),
    ACTIVE_EVENT_ID    varchar(36),
    SUMMARY            clob,
    SUMMARY_UPDATED_AT timestamp,
    MCP_SERVER_STATES  clob,
    STATE_BLOB         blob,
    CREATED_AT         timestamp   not null,
    UPDATED_AT         timestamp   not null
);
