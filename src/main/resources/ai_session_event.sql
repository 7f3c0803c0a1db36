create table AI_SESSION_EVENT
(
    ID                varchar(36) not null primary key,
    SESSION_ID        varchar(36) not null,
    PARENT_ID         varchar(36),
    MESSAGE_ROLE      varchar(32) not null,
    MESSAGE_CONTENT   clob,
    TOOL_ID           varchar(200),
    TOOL_CALLS_JSON   clob,
    REASONING_CONTENT clob,
    TOKEN_COUNT       int,
    CREATED_AT        timestamp   not null
);
