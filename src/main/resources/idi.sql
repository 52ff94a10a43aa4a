create table if not exists t_idi_decisionschema (fid bigint primary key, frule_tag varchar);
create table if not exists t_idi_invoice (fid bigint primary key, finvoicetype varchar(10), findexfield varchar(255));
create table if not exists t_idi_keyword_library (fid bigint primary key, fnumber varchar(100), fkeyword varchar,
    fcreatetime timestamp, fmodifytime timestamp, fenable char(1), fstatus char(1), fdesc varchar(255));
create table if not exists t_idi_keyword_library_l (fpkid varchar(36) primary key, fid bigint, flocaleid varchar(10),
    fname varchar(255));
