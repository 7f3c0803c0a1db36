create table if not exists SERVER_CLIENT
(
    CLIENT_ID        varchar(64)   not null primary key,
    FINGERPRINT      varchar(64)   not null unique,
    NAME             varchar(128)  default '' not null,
    ROLE_ID          varchar(36)   not null,
    AUTHORIZED_UNTIL bigint        not null,
    ALLOWED_IP       varchar(64)   default '' not null,
    ALLOWED_MAC      varchar(12)   default '' not null,
    ENABLED          boolean       default true not null,
    LAST_SEEN        bigint        default 0 not null,
    LAST_IP          varchar(64),
    LAST_MAC         varchar(1024)
);
create table if not exists SERVER_INVITATION_USE
(
    TOKEN_HASH varchar(64) not null primary key,
    EXPIRES_AT bigint      not null,
    CLIENT_ID  varchar(64) not null
);
create table if not exists SERVER_ROLE
(
    ID        varchar(36)  not null primary key,
    NAME      varchar(128) not null,
    STRATEGY  varchar(16)  not null,
    LIST_MODE varchar(16)  not null,
    RULES     clob         not null
);
create table if not exists SERVER_SECURITY_AUDIT
(
    ID            varchar(64) not null primary key,
    CLIENT_ID     varchar(64) not null,
    DB_IDENTIFIER varchar(4096),
    SESSION_ID    varchar(128),
    OPERATION     varchar(80),
    EXEC_SQL      clob,
    EXEC_TIME     bigint      not null,
    TIME_ELAPSED  bigint,
    OUTCOME       varchar(16) not null,
    IP_ADDRESS    varchar(64),
    CLIENT_IP     varchar(64),
    MAC_ADDRESS   varchar(1024),
    ROLE_ID       varchar(36)
);
insert into SERVER_ROLE (ID, NAME, STRATEGY, LIST_MODE, RULES)
select 'DEFAULT', 'Default', 'SQL', 'DENY', '[]' from dual
where not exists (select 1 from SERVER_ROLE where ID = 'DEFAULT');
