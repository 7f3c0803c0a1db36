create table ISSUE_TICKET
(
    ISSUE_NUMBER    bigint not null primary key,
    STATE           varchar(32),
    SNAPSHOT        clob   not null,
    SEEN_COMMENT_ID bigint default 0 not null
);
