create table VERSION
(
    SERVER_VERSION varchar(32) not null,
    UPDATE_TIME    timestamp default current_timestamp
);
