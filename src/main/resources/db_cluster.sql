create table DB_CLUSTER
(
    ID           varchar(64)   not null primary key,
    DB_CFG_ID    varchar(64)   not null,
    CLUSTER_HOST varchar(1024) not null,
    CLUSTER_PORT int           not null,
    SORT_ORDER   int           default 0 not null
);
