create table FREQ_COLUMN_V2
(
    TABLE_NAME  varchar(1024) not null,
    COLUMN_NAME varchar(1024) not null,
    WEIGHT      int           not null,
    LAST_TIME   timestamp,
    primary key (TABLE_NAME, COLUMN_NAME)
);
