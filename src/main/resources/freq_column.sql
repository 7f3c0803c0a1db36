create table FREQ_COLUMN
(
    TABLE_NAME  varchar(1024) not null,
    COLUMN_NAME varchar(1024) not null,
    WEIGHT      int           default 0 not null,
    LAST_TIME   timestamp
);
