/*
 * Declares forward and backward BOM searches that answer in JSON text; BomSearchServiceTest reads
 * the answers as arrays of results pointing at cached rows.
 */
package kd.mmc.pdm.mservice;

/**
 * @description: 爆炸页面正逆查询跨服务接口
 */
public interface IBomSearchService {

    String firsrLevelForwardSearch();

    String allLevelForwardSearch(String filterStr);

    String bomExpandForMulType(String filterStr);

    String sumLevelForwardSearch();

    String firstLevelBackForwardSearch();

    String allLevelBackForwardSearch(String filterStr);

    String sumLevelBackForwardSearch();
}
