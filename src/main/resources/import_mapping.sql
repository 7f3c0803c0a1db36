create table IMPORT_MAPPING
(
    ID           varchar(64)  not null primary key,
    MAPPING_NAME varchar(255) not null,
    MAPPING_DATA clob,
    CREATE_TIME  timestamp
);
