-- 平台替身（stand-in）：其他应用的表（scm 库），只含本模块升级服务读写的列
create table if not exists T_FMM_ECOBOMENTRY (
    FID bigint not null primary key,
    FESTIMATESTATUS char(1) default ' ',
    FTRANSTARTDATE timestamp,
    FACTTIME timestamp
);
