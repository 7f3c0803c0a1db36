create table CONNECTION_GRANT
(
    CONNECTION_ID varchar(64) not null,
    CLIENT_ID     varchar(64) not null,
    primary key (CONNECTION_ID, CLIENT_ID)
);
