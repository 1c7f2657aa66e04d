-- 平台替身（stand-in）：平台与其他应用的表（sys 库），只含本模块升级服务读取的列
create table if not exists T_BD_MATERIALMFTINFO (
    FID bigint not null primary key,
    FMASTERID bigint default 0
);
create table if not exists T_BAS_BILLTYPE (
    FID bigint not null primary key
);
create table if not exists T_BAS_BILLTYPE_L (
    FID bigint not null,
    FLOCALEID varchar(10) not null,
    FNAME varchar(255) default ' ',
    primary key (FID, FLOCALEID)
);
