create table AI_WORKER_REPORT
(
    ID         varchar(36)  not null primary key,
    SESSION_ID varchar(36),
    TASK_ID    varchar(200) not null,
    STATUS     varchar(32)  not null,
    SUMMARY    clob         not null,
    FACTS      clob,
    WARNINGS   clob,
    ATTEMPTS   int          not null,
    CREATED_AT timestamp    not null
);
