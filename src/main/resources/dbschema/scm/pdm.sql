-- 本模块的表（scm 库），只含升级服务读写的列
create table if not exists T_PDM_BOM_ECO (
    FID bigint not null primary key,
    FBILLSTATUS char(1) default ' ',
    FCREATETIME timestamp
);
create table if not exists T_PDM_BOMECOPENTRY (
    FENTRYID bigint not null primary key,
    FID bigint not null,
    FECOBOMID bigint default 0,
    FECOTYPE bigint default 0,
    FVALIDDATE timestamp,
    FPENTRYMATERIALID bigint default 0,
    FPROENTRYMATERIAL bigint default 0
);
create table if not exists T_PDM_ECOTYPE (
    FID bigint not null primary key,
    FSTATUSTYPE char(1) default ' '
);
create table if not exists T_PDM_ESTIMATERESULTENTRY (
    FENTRYID bigint not null primary key,
    FREQUIREBILLTYPE bigint,
    FREQUIREBILLTYPENAME varchar(255) default ' '
);
create table if not exists T_PDM_INITDATA (
    FID bigint not null primary key,
    FINITRESULT varchar(255) default ' '
);
create table if not exists T_PDM_INITDATA_L (
    FID bigint not null,
    FLOCALEID varchar(10) not null,
    FINITRESULT varchar(255) default ' ',
    primary key (FID, FLOCALEID)
);
