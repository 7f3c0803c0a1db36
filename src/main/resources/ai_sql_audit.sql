create table AI_SQL_AUDIT
(
    ID                varchar(36)  not null primary key,
    SESSION_ID        varchar(36),
    EVENT_TIME        timestamp    not null,
    TOOL_NAME         varchar(200) not null,
    SQL_TEXT          clob         not null,
    OPERATION_TYPE    varchar(32)  not null,
    APPROVAL_REQUIRED boolean      not null,
    APPROVED          boolean      not null,
    DRY_RUN           boolean      not null,
    OUTCOME           varchar(32)  not null
);
