-- Tables of the database repository (location db:NAME, DBStore), for MariaDB.
create table if not exists repo_repos (
    repo_id bigint auto_increment primary key,
    uuid varchar(255),
    name varchar(255)
);

create table if not exists repo_version (
    version_key bigint auto_increment primary key,
    repo_id bigint,
    uuid varchar(255),
    parent_uuid varchar(255),
    name varchar(255),
    revision_repo_id varchar(255),
    revision_major int,
    revision_minor int,
    derivation text,
    dlm_timestamp datetime(3),
    synchronizable boolean,
    default_content boolean,
    folder boolean,
    sealed boolean,
    hidden boolean,
    deleted boolean,
    modified_by varchar(255),
    content longblob,
    class varchar(255)
);

create table if not exists repo_checkouts (
    repo_id bigint,
    uuid varchar(255),
    owner varchar(255),
    previous_owner varchar(255)
);

create table if not exists repo_pathreflookup (
    repo_id bigint,
    uuid varchar(255),
    path text
);
